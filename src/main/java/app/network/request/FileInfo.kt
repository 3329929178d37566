/*
 * Reads a content Uri's display name, lowercase extension and size from a ContentResolver query
 * when the object is built. A file descriptor's stat size then overrides the queried size whenever
 * the Uri can be opened. openStream opens the content on demand.
 */
package app.network.request

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.InputStream

class FileInfo (val context: Context, var uri: Uri){

    var name: String = ""
    var extension: String = ""
    var size: Long = 0

    init {
        context.contentResolver.query(uri, null, null, null, null, null).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (!cursor.isNull(nameIndex)) {
                    this@FileInfo.name = cursor.getString(nameIndex)
                    if(name.contains(".")){
                        // The extension starts after the first dot, so "report.tar.GZ" gives
                        // "tar.gz".
                        val index = this@FileInfo.name.indexOf(".") + 1
                        this@FileInfo.extension = this@FileInfo.name.substring(index).toLowerCase()
                    }
                }
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (!cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
            }
        }
        // Failures to open are swallowed, which leaves the size from the query, or 0 if there is
        // none.
        runCatching { context.contentResolver.openFileDescriptor(uri, "r") }.getOrNull()?.let { size = it.statSize; it.close() }
    }

    fun getFileExtension() : String = extension

    fun getSizeBytes() : Long = size

    /**
     * Each call opens a new stream that the caller must close; any exception yields null.
     */
    fun openStream() : InputStream? {
        try{
            return context.contentResolver.openInputStream(uri)
        }catch (ex : Exception){
        }
        return null
    }
}
