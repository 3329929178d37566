/*
 * Reads up to a given number of bytes from a stream into memory, can rewrap them as a
 * ByteArrayInputStream, and closes streams while ignoring errors.
 */
package app.util2

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

class StreamUtils {

    companion object {
        fun readBytes(source: InputStream, size: Long): ByteArray? {
            var baos: ByteArrayOutputStream? = null
            try {
                baos = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                var totalRead: Long = 0
                while (totalRead < size) {
                    val offset = 0
                    // Each read asks for at most the bytes still wanted, so no more than size are
                    // consumed: size 20000 reads 16384, then up to 3616.
                    val len =
                        (if (totalRead + buf.size > size) (size - totalRead).toInt() else buf.size).toLong()
                    val read = source.read(buf, offset, len.toInt())
                    // An early end of stream returns the shorter array, and the source is not
                    // closed here.
                    if (read == -1) break
                    baos.write(buf, offset, read)
                    totalRead += read
                }
                baos.flush()
                return baos.toByteArray()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    baos?.close()
                } catch (ex: Exception) {
                }
            }
            return null
        }

        fun bufferStream(source: InputStream, size: Long): InputStream? {
            val b =
                readBytes(source, size)
            return if (b != null) {
                ByteArrayInputStream(b)
            } else null
        }

        fun closeQuietly(stream: InputStream?) {
            if (stream != null) {
                try {
                    stream.close()
                } catch (ignore: Exception) {
                }
            }
        }
    }


}
