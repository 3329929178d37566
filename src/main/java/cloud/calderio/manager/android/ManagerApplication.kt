package cloud.calderio.manager.android

import android.app.Application
import app.core.NetworkConfig

/**
 * Sets up the network, image loading and fonts once, when the app starts.
 */
class ManagerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity or service is created.
        NetworkConfig.init(this)
    }
}
