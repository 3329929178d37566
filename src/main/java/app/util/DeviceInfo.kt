package app.util

import android.content.Context
import java.util.UUID

/**
 * Facts about this device: its id, made once and kept in the preferences.
 */
object DeviceInfo {
    private const val KEY_DEVICE_ID = "device_id"
    private var context: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        // Keeps the application context, not the caller's, so no activity is held by this object.
        this.context = context.applicationContext
    }

    /** Runs the task on a thread of its own. */
    @JvmStatic
    fun runAsync(task: Runnable) {
        // A plain new thread per call, with no pool or queue.
        Thread(task).start()
    }

    /** A byte count as text, e.g. 1536 gives "1.5 KB". */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        // exp is the power of 1024: 1536 gives 1 and 1048576 gives 2; capped at 6 so exp - 1 stays
        // within the six letters.
        val exp = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt().coerceAtMost(6)
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(1024.0, exp.toDouble()), "KMGTPE"[exp - 1])
    }

    @JvmStatic
    fun getDeviceId(context: Context): String {
        // An empty stored value means no id yet; the first call makes and saves a random UUID and
        // later calls return it.
        var id = PrefsHelper.loadString(context, KEY_DEVICE_ID, "")
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            PrefsHelper.saveString(context, KEY_DEVICE_ID, id)
        }
        return id
    }
}
