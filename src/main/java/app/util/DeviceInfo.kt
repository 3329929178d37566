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
        this.context = context.applicationContext
    }

    @JvmStatic
    fun getDeviceId(context: Context): String {
        var id = PrefsHelper.loadString(context, KEY_DEVICE_ID, "")
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            PrefsHelper.saveString(context, KEY_DEVICE_ID, id)
        }
        return id
    }
}
