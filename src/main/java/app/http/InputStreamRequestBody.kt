/*
 * Streams an InputStream into an OkHttp request as its body, copying all remaining bytes into the
 * sink when the request is written.
 */
package app.http

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.Util
import okio.BufferedSink
import okio.Okio
import okio.Source
import java.io.IOException
import java.io.InputStream
import java.util.Objects

class InputStreamRequestBody(
    private val contentType: MediaType,
    stream: InputStream?,
    private val length: Long
) : RequestBody() {

    private val stream: InputStream = Objects.requireNonNull<InputStream>(stream, "Null input stream")

    @Throws(IOException::class)
    override fun contentLength(): Long {
        var len = length
        if (len == 0L) {
            // A zero length falls back to available(): 512 buffered bytes report 512, and none
            // report -1, which OkHttp reads as an unknown length.
            len = if (stream.available() == 0) -1 else
                stream.available().toLong()
        }
        return len
    }

    override fun contentType(): MediaType? {
        return this.contentType
    }

    override fun writeTo(sink: BufferedSink) {
        var source: Source? = null
        try {
            source = Okio.source(stream)
            sink.writeAll(source)
        } finally {
            // Closing the source also closes the wrapped stream, so the body can be written only
            // once.
            Util.closeQuietly(source)
        }
    }
}
