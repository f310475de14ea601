#!/usr/bin/env python3
"""Stand-in for the app's REST backend, which this machine lacks: a small HTTP server (Python's
standard library only) serving the calls of api/ApiInterface.kt for one customer, from its own data.

Updates change the stored profile, a phone change makes a fresh OTP and key that verify checks, and
an uploaded picture is kept and served back as the profile's picture. Every reply is HTTP 200 with
"code" and "message" in its JSON body, as the app reads them.
Usage: python3 stubs/backend.py [port]   (default 8099, on 127.0.0.1)
"""
import json
import random
import sys
import uuid
from email import message_from_bytes
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

COUNTRIES = {"IN": "India", "MX": "Mexico", "US": "United States"}
STATES = {"IN": {"MH": "Maharashtra", "KA": "Karnataka"},
          "MX": {"JAL": "Jalisco", "NLE": "Nuevo Leon", "YUC": "Yucatan"},
          "US": {"TX": "Texas", "CA": "California"}}
CITIES = {("IN", "MH"): {"1": "Mumbai", "2": "Pune"}, ("IN", "KA"): {"3": "Bengaluru", "4": "Mysuru"},
          ("MX", "JAL"): {"5": "Guadalajara", "6": "Zapopan"}, ("MX", "NLE"): {"7": "Monterrey", "8": "San Pedro"},
          ("MX", "YUC"): {"9": "Merida", "10": "Valladolid"},
          ("US", "TX"): {"11": "Austin", "12": "Houston"}, ("US", "CA"): {"13": "San Diego", "14": "Fresno"}}
PROFILE = {"title": "Mr", "name": "Carlos", "lastName": "Ramirez", "dob": "14/02/1990",
           "mobileNumber": "5512345678", "emergencyPhone": "5587654321", "email": "carlos.ramirez@mail.test",
           "idCardDetails": [{"idCardType": "Passport", "idCardNumber": "G1234567"},
                             {"idCardType": "Voter ID", "idCardNumber": "RMCR900214"}],
           "nationalityId": "MX", "nationality": "Mexico", "stateCode": "NLE", "state": "Nuevo Leon",
           "cityId": "7", "city": "Monterrey", "address": "Av. Constitucion 100", "profilePic": ""}
pending_otps = {}  # key -> (phone number, OTP)
pictures = {}  # file name -> (content type, bytes)


def reply(code, message, **fields):
    return dict(code=code, message=message, **fields)


def update_profile(request):
    if not request.get("name"):
        return reply(400, "First name is required")
    country, state, city = request.get("nationalityId"), request.get("stateCode"), request.get("cityId")
    if city not in CITIES.get((country, state), {}):
        return reply(400, "Unknown nationality, state or city")
    for field in ("title", "name", "lastName", "dob", "emergencyPhone", "address"):
        PROFILE[field] = request.get(field)
    PROFILE.update(nationalityId=country, nationality=COUNTRIES[country], stateCode=state,
                   state=STATES[country][state], cityId=city, city=CITIES[(country, state)][city])
    return reply(200, "Personal details updated")


def send_otp(request):
    number = (request.get("phoneNo") or "").strip()
    if not number:
        return reply(400, "Phone number is required")
    key, otp = uuid.uuid4().hex, "%04d" % random.randrange(10000)
    pending_otps[key] = (number, otp)
    print(f"OTP for {number}: {otp}", flush=True)
    return reply(200, "OTP sent", otp=otp, key=key)


def verify_otp(request):
    if pending_otps.get(request.get("key")) != (request.get("phoneNo"), request.get("otp")):
        return reply(400, "Invalid OTP")
    PROFILE["mobileNumber"] = pending_otps.pop(request["key"])[0]
    return reply(200, "Phone number updated")


class Backend(BaseHTTPRequestHandler):
    def send(self, status, content_type, data):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, body):
        self.send(200, "application/json", json.dumps(body).encode())

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/customer/personal-info":
            self.send_json(reply(200, "Personal details", **PROFILE))
        elif url.path == "/states":
            states = STATES.get(query.get("countryCode"), {})
            self.send_json(reply(200, "States", states=[{"code": c, "name": n} for c, n in states.items()]))
        elif url.path == "/cities":
            cities = CITIES.get((query.get("countryCode"), query.get("stateCode")), {})
            self.send_json(reply(200, "Cities", city=[{"id": i, "name": n} for i, n in cities.items()]))
        elif url.path.startswith("/pictures/") and url.path[10:] in pictures:
            self.send(200, *pictures[url.path[10:]])
        else:
            self.send(404, "text/plain", b"not found")

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path == "/customer/profile-pic":
            self.send_json(self.upload(data))
            return
        actions = {"/customer/personal-info": update_profile, "/customer/phone": send_otp,
                   "/customer/phone/verify": verify_otp}
        if self.path in actions:
            self.send_json(actions[self.path](json.loads(data or b"{}")))
        else:
            self.send(404, "text/plain", b"not found")

    def upload(self, data):
        form = message_from_bytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + data)
        for part in form.get_payload() if form.is_multipart() else []:
            if part.get_param("name", header="content-disposition") == "profile_img":
                name = "%s-%s" % (uuid.uuid4().hex[:8], part.get_filename() or "picture")
                pictures[name] = (part.get_content_type(), part.get_payload(decode=True))
                PROFILE["profilePic"] = "http://%s/pictures/%s" % (self.headers["Host"], name)
                return reply(200, "Profile picture updated")
        return reply(400, "No profile_img in the upload")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    print(f"Backend stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Backend).serve_forever()
