/*
 * run() blocks on decoding and stream I/O, so it belongs on a worker thread, and every callback is
 * posted to the main looper: onStart first, then either onLoaded or onError. The stream is opened
 * anew for each of three reads, because each decode or EXIF read uses it up.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import cloud.calderio.manager.android.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Decodes a picked or captured picture off the main thread: scaled to at most 640 pixels a side, turned upright by
 * its EXIF orientation and encoded as JPEG. The callback hears of it on the main thread.
 */
class BitmapLoadTask private constructor(context: Context, private val uri: Uri?, private val file: File?,
                                         private val callback: Callback) : Runnable {

    interface Callback {
        fun onStart()
        fun onLoaded(bitmap: Bitmap?, bytes: ByteArray?)
        fun onError(message: String)
    }

    constructor(context: Context, uri: Uri, callback: Callback) : this(context, uri, null, callback)

    constructor(context: Context, file: File, callback: Callback) : this(context, null, file, callback)

    private val context: Context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Exactly one of uri and file is set, since only the two public constructors reach the private
     * one.
     */
    private fun open(): InputStream? = if (file != null) FileInputStream(file) else context.contentResolver.openInputStream(uri!!)

    override fun run() {
        handler.post { callback.onStart() }
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // Halves the size while both halved sides stay at least 640: a 4000×3000 picture stops
            // at sample 4 and decodes near 1000×750.
            while (bounds.outWidth / (sample * 2) >= MAX_SIZE && bounds.outHeight / (sample * 2) >= MAX_SIZE) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = open()?.use { BitmapFactory.decodeStream(it, null, options) } ?: throw IllegalArgumentException()
            val matrix = Matrix()
            // Scaling only shrinks: that 1000×750 bitmap gets 0.64 and becomes 640×480, while a
            // smaller one is left as is.
            val scale = MAX_SIZE.toFloat() / maxOf(decoded.width, decoded.height)
            if (scale < 1f) matrix.postScale(scale, scale)
            // An unreadable EXIF block gives null, so the picture is not rotated.
            val orientation = runCatching {
                open()?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            }.getOrNull()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            val bytes = out.toByteArray()
            handler.post { callback.onLoaded(bitmap, bytes) }
        } catch (e: Exception) {
            handler.post { callback.onError(context.getString(R.string.file_unavailable)) }
        }
    }

    companion object {
        private const val MAX_SIZE = 640
    }
}
