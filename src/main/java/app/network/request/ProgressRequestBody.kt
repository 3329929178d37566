package app.network.request

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

class ProgressRequestBody(private val delegate: RequestBody,
    val listener: ProgressListener
) : RequestBody() {

    private var countingSink: CountingSink? = null

    /**
     * Returns the content length
     */
    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    /**
     * Returns the content type of this body
     */
    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    /**
     * Writes the current content to the sink
     */
    override fun writeTo(sink: BufferedSink) {
        // A new counting sink is made on every write, so each retry counts from zero.
        countingSink = CountingSink(sink)
        val bufferedSink = Okio.buffer(countingSink as Sink)
        delegate.writeTo(bufferedSink)
        bufferedSink.flush()
    }

    interface ProgressListener {
        /**
         * @param bytesWritten The number of bytes written since the request has started.
         * @param contentLength Total number of bytes of the request body.
         * @return true if the request should continue, false to cancel it.
         */
        fun onProgress(bytesWritten: Long, contentLength: Long): Boolean
    }

    /**
     * A wrapper of Okio Sink
     */
    inner class CountingSink(sink: Sink?) : ForwardingSink(sink) {

        // Number of bytes written
        private var bytesWritten: Long = 0
        private var lastReported: Long = 0

        override fun write(source: Buffer, byteCount: Long) {
            // Write the bytes to the delegate
            super.write(source, byteCount)

            bytesWritten += byteCount
            // Progress is reported only after more than 64 KiB beyond the last report, so a body
            // of 64 KiB or less never reports.
            if (bytesWritten-lastReported> 64 * 1024) { // report every 64k
                lastReported = bytesWritten
                // A false return aborts the upload by throwing from inside the write.
                if (!listener.onProgress(bytesWritten, contentLength())) {
                    throw IOException("Operation cancelled")
                }
            }
        }

    }

}
