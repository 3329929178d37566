package app.session

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.account.model.Account
import app.core.NetworkConfig
import app.login.api.UserInfo
import app.login.view.ControllerLogin
import app.splash.controller.ControllerSplash
import app.ui.fragments.BaseActivityDelegate
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.activities.ActivityBase
import cloud.calderio.manager.android.activities.ActivityMain

/**
 * The app's session: the device credential from verification, the logged-in user and its accounts, and the
 * navigation between the controllers that ActivityBase hosts, each under its activity type number.
 */
object ScreenTimeManager {

    /** The device user that verification gives; empty until the device is verified. */
    var username: String = ""
    var session: UserInfo? = null
    val accounts: MutableList<Account> = mutableListOf()
    var currentAccount: Account? = null

    /** The invitation key and e-mail of an invitation link. */
    var accessKey: String? = ""
    var sessionKey: String? = ""

    const val deepLinkScheme = "calderio"

    /** The controller for the activity's type; an intent without one opens the splash. */
    fun getActivityDelegate(activity: AppCompatActivity): BaseActivityDelegate? {
        return when (activity.intent.getIntExtra(activity.getString(R.string.key_proxy), 0)) {
            0 -> ControllerSplash(activity)
            3 -> ControllerLogin(activity)
            else -> null
        }
    }

    fun createProxyIntent(context: Context, type: Int): Intent {
        return Intent(context, ActivityBase::class.java).putExtra(context.getString(R.string.key_proxy), type)
    }

    fun openProxy(activity: Activity, type: Int) {
        activity.startActivity(createProxyIntent(activity, type))
    }

    fun startIntent(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
    }

    fun openMainActivity(activity: Activity) {
        activity.startActivity(Intent(activity, ActivityMain::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** Handles the app's links; returns false for any other intent. */
    fun handleIntent(activity: Activity, intent: Intent?): Boolean {
        return false
    }

    fun getSessionToken(): String = NetworkConfig.sessionToken

    /** The Authorization value of the calls made before log in: the device's token. */
    fun buildDeviceLabel(context: Context): String = NetworkConfig.sessionToken

    /** The headers of a logged-in call: the session's token and the current account. */
    fun buildAuthHeaders(context: Context): MutableMap<String, String> {
        return mutableMapOf("Authorization" to (session?.token ?: ""), "Account" to (currentAccount?.hash ?: ""))
    }

    fun setAccountCredentials(account: Account?) {
        currentAccount = account
    }

    fun clearSession(context: Context) {
        session = null
        accounts.clear()
        currentAccount = null
    }
}
