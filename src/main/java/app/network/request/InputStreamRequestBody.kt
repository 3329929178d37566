package app.network.request

import java.io.InputStream
import java.util.Objects

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.Util

import okio.BufferedSink
import okio.Okio
import okio.Source

class InputStreamRequestBody(private var mediaType: MediaType?, private val stream: InputStream?, private val length: Long = 0) : RequestBody() {

    init {
        Objects.requireNonNull(stream, "Null input stream")
    }

    override fun contentLength(): Long {
        var len = length
        // A length of 0 means unknown and is reported as -1, which tells OkHttp the length is
        // unknown: the stream's available bytes are only what it can give without blocking.
        if (len == 0L) {
            len = -1
        }
        return len
    }

    override fun contentType(): MediaType? {
        return mediaType
    }

    override fun writeTo(sink: BufferedSink) {
        var source: Source? = null;
        try {
            // The stream is closed after one write, so this body can be sent only once.
            source = Okio.source(stream!!)
            sink.writeAll(source)
        } finally {
            Util.closeQuietly(source)
        }
    }
}
