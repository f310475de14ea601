#!/usr/bin/env python3
"""Maven's generate-sources step for this Android app (run from the project folder by exec-maven-plugin).

Unpacks each AAR that maven-dependency-plugin copied to target/aars and puts its classes in
target/classes, makes the app's R and the resources apk with Debian's aapt from src/main/res and
every AAR's res, writes each library's R with only its own symbols and the app's final ids,
compiles the R classes, and tells Robolectric where the manifest and the resources apk are.
"""
import glob
import os
import re
import subprocess
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.pelvemex.mba.tsoperator"
target = os.path.abspath("target")
classes, generated = target + "/classes", target + "/generated-sources/r"

res_dirs, library_symbols = ["src/main/res"], {}
for aar in sorted(glob.glob(target + "/aars/*.aar")):
    unpacked = target + "/aar/" + os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        z.extractall(unpacked)
    for jar in glob.glob(unpacked + "/classes.jar") + glob.glob(unpacked + "/libs/*.jar"):
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes, [n for n in z.namelist() if n.endswith(".class")])
    if os.path.isdir(unpacked + "/res"):
        res_dirs.append(unpacked + "/res")
    if os.path.exists(unpacked + "/R.txt"):
        package = re.search(r'package="([^"]+)"', open(unpacked + "/AndroidManifest.xml").read()).group(1)
        with open(unpacked + "/R.txt") as symbols:
            library_symbols.setdefault(package, set()).update(tuple(l.split()[1:3]) for l in symbols if l.strip())

os.makedirs(generated, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-J", generated, "--output-text-symbols", target, "-F", target + "/resources.ap_"]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

# R.txt lines: "int type name value" or "int[] styleable name { v1, v2 }".
final = {}
for line in open(target + "/R.txt"):
    kind, type_, name, value = line.split(None, 3)
    final[(type_, name)] = (kind, value.strip())
sources = glob.glob(generated + "/**/R.java", recursive=True)
for package, symbols in library_symbols.items():
    if package == PACKAGE:
        continue
    by_type = {}
    for type_, name in sorted(symbols):
        if (type_, name) in final:
            kind, value = final[(type_, name)]
            by_type.setdefault(type_, []).append(f"        public static {kind} {name} = {value};")
    source = generated + "/" + package.replace(".", "/") + "/R.java"
    os.makedirs(os.path.dirname(source), exist_ok=True)
    with open(source, "w") as out:
        out.write(f"package {package};\npublic final class R {{\n")
        for type_, fields in by_type.items():
            out.write(f"    public static final class {type_} {{\n" + "\n".join(fields) + "\n    }\n")
        out.write("}\n")
    sources.append(source)
subprocess.run(["javac", "-d", classes] + sources, check=True)

config = target + "/test-classes/com/android/tools/test_config.properties"
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as out:
    out.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
              f"android_resource_apk={target}/resources.ap_\nandroid_custom_package={PACKAGE}\n")
