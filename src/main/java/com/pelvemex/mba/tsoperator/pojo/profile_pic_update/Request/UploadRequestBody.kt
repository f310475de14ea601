package com.pelvemex.mba.tsoperator.pojo.profile_pic_update.Request

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Streams [file] as any subtype of [contentType] and reports the share sent so far to [callback]. */
class UploadRequestBody(
    private val file: File,
    private val contentType: String,
    private val callback: UploadCallback
) : RequestBody() {

    interface UploadCallback {
        fun onProgressUpdate(percentage: Int)
    }

    override fun contentType(): MediaType? = MediaType.parse("$contentType/*")

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val length = file.length()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var uploaded = 0L
        FileInputStream(file).use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                sink.write(buffer, 0, read)
                uploaded += read
                // Integer percent of bytes sent, e.g. 3072 of 8192 gives 37. An empty file ends at
                // the first read, so this division never runs for it.
                callback.onProgressUpdate((100 * uploaded / length).toInt())
                read = input.read(buffer)
            }
        }
    }
}
