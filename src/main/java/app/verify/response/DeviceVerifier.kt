/*
 * Registers this device with the server. It sends the device's facts through ApiRequest and turns
 * the reply into VerifyListener calls. A reply with a data object stores the returned username and
 * session token in shared singletons before it reports either an update requirement or success. A
 * reply without a data object, or a failed request, reports an error.
 */
package app.verify.response

import android.app.Activity
import android.os.Build
import app.account.api2.DeviceRegistrationApi
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.util.DisplayUtils
import app.util2.AppUtils
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import java.util.Locale

/**
 * Verifies the device: registers it with the server, which answers with the device's user and token that the
 * calls made before log in carry.
 */
class DeviceVerifier(val activity: Activity, val listener: VerifyListener) {

    fun requestVerify() {
        val size = DisplayUtils.getScreenSize(activity)
        // Values are sent as strings. The screen size goes as width and height, the OS release as
        // "" when null, and the current time in whole seconds, so 12345 ms gives "12".
        val call = NetworkConfig.retrofit.create(DeviceRegistrationApi::class.java).registerDevice(
            NetworkConfig.deviceId, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, "android", Build.VERSION.RELEASE ?: "",
            size.width().toString(), size.height().toString(), "0", "0", "", Locale.getDefault().country,
            activity.packageName, AppUtils.getVersionName(activity), (System.currentTimeMillis() / 1000).toString(),
            UserPrefs.getPushToken(activity))
        ApiRequest(activity, call, object : ApiCallback<ResponseBody?> {
            override fun onStart(request: ApiRequest<ResponseBody?>?) {
                listener.onVerifyStarted()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody?>?, response: ResponseBody?) {
                // The data object is read from the parsed JSON on the request, not from the body
                // parameter. All key names come from string resources.
                val data = request?.response?.optJSONObject(activity.getString(R.string.key_data))
                // When data is missing, the username and token keep their old values.
                if (data == null) {
                    listener.onError(activity.getString(R.string.error_occurred))
                    return
                }
                // optString gives "" for a missing key, so an absent username or token is stored
                // as "".
                ScreenTimeManager.username = data.optString(activity.getString(R.string.key_username))
                NetworkConfig.sessionToken = data.optString(activity.getString(R.string.key_token))
                // A missing or false update flag counts as verified.
                if (data.optBoolean(activity.getString(R.string.key_update))) {
                    listener.onUpdateRequired()
                } else {
                    listener.onVerified()
                }
            }

            override fun onError(request: ApiRequest<ResponseBody?>?, message: String) {
                // The request's message is passed on unchanged.
                listener.onError(message)
            }
        }).execute()
    }
}
