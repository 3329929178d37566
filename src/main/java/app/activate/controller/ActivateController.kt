/*
 * Runs an account activation screen. onCreate reads a key and a username from the launching intent
 * and finishes at once if either is empty. If no session token is stored, it asks DeviceVerifier
 * to verify the device, and onVerified then calls activate() after a two-second delay; otherwise
 * it calls activate() directly. activate() sends the device authorization, key and username
 * through ActivationApi, wrapped in an ApiRequest whose callback drives the LogoView animation and
 * the result dialogs. onDestroy cancels both the request and any pending delayed call.
 */
package app.activate.controller

import android.os.Bundle
import android.os.Handler
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.account.api2.ActivationApi
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.ui.base.BaseController
import app.util2.DialogHelper
import app.verify.response.VerifyListener
import app.verify.response.DeviceVerifier
import cloud.calderio.library.android.views.LogoView
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody

class ActivateController(activity: AppCompatActivity) : BaseController(activity),
    VerifyListener {

    /**
     * Created with no explicit Looper, so it posts to the thread that constructs the controller;
     * it only carries the delayed activate() from onVerified.
     */
    private val handler = Handler()
    private var key: String = ""
    private var username: String = ""
    private var logoView: LogoView? = null
    private var presenter: DeviceVerifier? = null
    /**
     * Holds the latest request so onDestroy can cancel it; each activate() call replaces it.
     */
    private var call: ApiRequest<ResponseBody>? = null

    fun getLogoView(): LogoView? = logoView

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the pending request stops its callbacks from touching the finished activity,
        // and the delayed activate() posted from onVerified is removed with it.
        call?.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    fun activate() {
        val api = NetworkConfig.retrofit.create(ActivationApi::class.java)
        val apiCall = api.activate(ScreenTimeManager.buildDeviceAuthorization(activity), key, username)
        val callback = object: ApiCallback<ResponseBody> {
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                getLogoView()?.stop()
                DialogHelper.showMessage(activity, message) { close(false) }
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                // The animation may already be running from onCreate or onVerifyStarted, so it is
                // only started when it is idle.
                if (!(getLogoView()?.isAnimating() ?: false))
                    getLogoView()?.startLogoAnimation()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                // A callback that reaches onSuccess but has no response on the request is handled
                // as an error, using the request's message or, if that is null, a generic string.
                if (request?.response != null) {
                    getLogoView()?.stop()
                    UserPrefs.setUsername(activity, getUsername())
                    // The username is saved before the dialog appears; leaving the screen waits
                    // for the dialog's confirm action.
                    DialogHelper.showConfirm(activity, getString(R.string.account_activation), request.message) { finishWithSuccess() }
                } else {
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                }
            }

        }
        call = ApiRequest(activity, apiCall, callback)
        call?.execute()
    }

    fun finishWithSuccess() {
        ScreenTimeManager.openDefaultScreen(activity)
        activity.finish()
    }

    override fun onVerified() {
        // Removed by removeCallbacksAndMessages in onDestroy, so it does not fire if the screen
        // has already gone.
        handler.postDelayed({
            activate()
        }, 2000)
    }

    override fun onVerifyStarted() {
        getLogoView()?.startLogoAnimation()
    }

    override fun onError(error: String) {
        getLogoView()?.stop()
        DialogHelper.showMessage(activity, error) { close(false) }
    }

    override fun onUpdateRequired() {
        getLogoView()?.stop()
        close(false)
    }

    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras become empty strings, so the check below rejects absent and empty values
        // alike.
        key = activity.intent.getStringExtra(getString(R.string.key_key)) ?: ""
        username = activity.intent.getStringExtra(getString(R.string.key_username)) ?: ""

        if (key.isEmpty() || username.isEmpty()) {
            activity.finish()
            return
        }

        activity.setContentView(R.layout.controller_activate)

        val layoutMain = activity.findViewById<FrameLayout>(R.id.layoutMain)

        logoView = activity.findViewById(R.id.logoView)
        presenter = DeviceVerifier(activity, this)

        // Without a stored session token the device has to be verified before activating
        if (ScreenTimeManager.getSessionToken().isEmpty())
            presenter?.requestVerify()
        else {
            getLogoView()?.startLogoAnimation()
            activate()
        }
    }

    fun getUsername(): String = username
}
