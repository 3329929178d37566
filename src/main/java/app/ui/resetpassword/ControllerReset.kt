/*
 * Lets a user set a new password using a key and username passed in the launching intent, then
 * sends them with the password to the account-recovery API. onCreate checks the extras and wires
 * the views; onClick sends taps to submit, which checks both fields before any network work. If
 * ScreenTimeManager has no username yet, submit asks the DeviceVerifier first, and the
 * VerifyListener callbacks below call submit again on success. A successful reply saves the
 * profile to UserPrefs, and onDestroy cancels any request still running.
 */
package app.ui.resetpassword

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import app.account.api2.RecoverAccountApi
import app.core.NetworkConfig
import app.model.account.UserProfile
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.ui.base.BaseController
import app.util2.DialogHelper
import app.verify.response.DeviceVerifier
import app.verify.response.VerifyListener
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import okhttp3.ResponseBody

/**
 * Controller to reset password.
 */

class ControllerReset(a_activity: AppCompatActivity): BaseController(a_activity), VerifyListener, View.OnClickListener {

    companion object {
        private val TAG = ControllerReset::class.java.simpleName
    }

    private var mainLayout: FrameLayout? = null
    private var submitButton: Button? = null
    private var backButton: ImageButton? = null
    private var passwordInput: ItemInput? = null
    private var confirmInput: ItemInput? = null
    private var presenter: DeviceVerifier? = null
    /**
     * Kept as a field so onDestroy can cancel a request that is still running.
     */
    private var pendingCall: ApiRequest<ResponseBody>? = null
    private var key: String = ""
    var username: String = ""
        private set

    override fun onDestroy() {
        super.onDestroy()
        pendingCall?.cancel()
    }

    /**
     * Submit the request to server.
     */

    private fun submit() {
        // A missing input view counts as an empty string, so it fails the first check below
        // instead of throwing.
        val password = passwordInput?.input ?: ""
        val passwordConfirm = confirmInput?.input ?: ""
        // Only the first failing check shows its snackbar. For example, "abc1234" (7 characters)
        // gets the length message, while "abc12345" (8) moves on to the confirmation checks.
        if (password.isEmpty())
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_password_new))
        else if (password.length < 8)
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_password_new_valid))
        else if (passwordConfirm.isEmpty())
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_confirm_password_new))
        else if (passwordConfirm.length < 8)
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_confirm_password_valid_new))
        else if (password != passwordConfirm)
            DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_match_password_new))
        else {
            DialogHelper.hideKeyboard(activity, mainLayout as View)
            // With no username in ScreenTimeManager, no request is sent here. The verifier's
            // onVerified callback runs submit again, which reads the inputs afresh.
            if (ScreenTimeManager.username.isEmpty()) {
                presenter?.requestVerify()
            } else {
                val client = NetworkConfig.retrofit.create(RecoverAccountApi::class.java)
                // The call carries a device authorization built from the activity, the intent's
                // key and username, and the new password.
                val call = client.recoverAccount(ScreenTimeManager.buildDeviceAuthorization(activity),
                        key, username, password)
                pendingCall = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {

                    override fun onStart(a_request: ApiRequest<ResponseBody>?) {
                        showLoading()
                    }

                    override fun onSuccess(a_request: ApiRequest<ResponseBody>?, a_body: ResponseBody?) {
                        // fromJson returns null only when the response has no data object, so that
                        // case goes to the error path.
                        val profile = UserProfile.fromJson(activity,
                                a_request?.response?.optJSONObject(getString(R.string.key_data)))
                        if (a_request?.response == null || profile == null)
                            // This calls the callback's own onError, not the controller's. It
                            // hides the loading dialog and shows the server message, or a generic
                            // one if there is none.
                            onError(a_request, a_request?.message ?: getString(R.string.error_occurred))
                        else {
                            hideLoading()
                            // Stores the intent's username; a null name or email is stored as an
                            // empty string.
                            UserPrefs.setUsername(activity, username)
                            UserPrefs.setFullName(activity, profile.name ?: "")
                            UserPrefs.setEmail(activity, profile.email ?: "")
                            DialogHelper.showConfirm(activity, getString(R.string.reset_password), a_request.message){
                                hideLoading()
                            }
                        }
                    }

                    override fun onError(a_request: ApiRequest<ResponseBody>?, a_message: String) {
                        hideLoading()
                        DialogHelper.showMessage(activity, a_message)
                    }
                })
                // The request starts only after it is stored, so onDestroy can always reach it.
                pendingCall!!.execute()
            }
        }
    }

    /**
     * After verification succeeds, the dialog from onVerifyStarted is hidden and submission starts
     * over.
     */
    override fun onVerified() {
        hideLoading()
        submit()
    }

    /**
     * While verification runs, the loading dialog shows.
     */
    override fun onVerifyStarted() {
        showLoading()
    }

    override fun onClick(a_v: View?) {
        if (a_v == backButton)
            onBackPressed()
        else if (a_v == submitButton)
            submit()
    }

    override fun onError(a_error: String) {
        hideLoading()
        DialogHelper.showMessage(activity, a_error)
    }

    override fun onUpdateRequired() {
        hideLoading()
    }

    /**
     * Closes the controller and returns false.
     */
    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onCreate(a_savedInstanceState: Bundle?) {
        super.onCreate(a_savedInstanceState)
        key = activity.intent.getStringExtra(getString(R.string.key_key)) ?: ""
        username = activity.intent.getStringExtra(getString(R.string.key_username)) ?: ""
        // Without both extras no recovery request can be built, so the activity finishes before
        // any view is set and all view fields stay null.
        if (key.isEmpty() || username.isEmpty())
            activity.finish()
        else {
            activity.setContentView(R.layout.controller_reset)
            mainLayout = activity.findViewById(R.id.layoutMain)
            backButton = activity.findViewById(R.id.buttonBack)
            backButton?.setOnClickListener(this)
            submitButton = activity.findViewById(R.id.buttonSubmit)
            submitButton?.setOnClickListener(this)
            passwordInput = activity.findViewById(R.id.inputPass)
            confirmInput = activity.findViewById(R.id.inputPass2)
            val regularFont = NetworkConfig.regularFont
            passwordInput?.control?.typeface = regularFont
            confirmInput?.control?.typeface = regularFont
            // The verifier reports back through this controller's VerifyListener methods:
            // onVerifyStarted, onVerified, onError and onUpdateRequired.
            presenter = DeviceVerifier(activity, this)
        }
    }
}
