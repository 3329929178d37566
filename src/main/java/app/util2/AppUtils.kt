/*
 * Reads the installed app's version name and whether a network connection is active or being set
 * up.
 */
package app.util2

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager

class AppUtils {

    companion object {
        fun getVersionName(context: Context): String {
            try {
                return context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            // An unknown package gives an empty string.
            return ""
        }

        fun isNetworkConnected(mContext: Context): Boolean {
            val cm = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            // No active network gives false.
            return activeNetwork?.isConnectedOrConnecting == true
        }
    }
}
