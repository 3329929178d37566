/*
 * Runs the sign-up screen. onCreate sets the layout, finds the inputs and buttons, and creates the
 * DeviceVerifier, which reports back through the VerifyListener methods. The register button calls
 * submit, which checks the fields and then either asks the verifier or sends the sign-up request.
 * After onVerified, submit runs again. The pending request is kept in a field so onDestroy can
 * cancel it.
 */
package app.ui.signup

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.BaseController
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.text.isValidEmail
import app.user.signup.SignupApi
import app.user.signup.UserData
import app.util2.DialogHelper
import app.verify.response.DeviceVerifier
import app.verify.response.VerifyListener
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import okhttp3.ResponseBody

class SignupController(activity: AppCompatActivity) : BaseController(activity), VerifyListener,
    View.OnClickListener {
    private var presenter: DeviceVerifier? = null
    private var layout: FrameLayout? = null

    private var backButton: ImageButton? = null
    private var registerButton: Button? = null

    private var userInput: ItemInput? = null
    private var emailInput: ItemInput? = null
    private var passInput: ItemInput? = null
    private var confirmPassInput: ItemInput? = null

    private var request: ApiRequest<ResponseBody>? = null

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    /**
     * Needs onCreate to have run, since every branch dereferences layout with !!. The checks run
     * in order and only the first failure is shown. For example, username "abc" stops at the
     * length rule even when the email is empty.
     */
    fun submit() {
        val username = userInput?.getInput() ?: ""
        val email = emailInput?.getInput() ?: ""
        val password = passInput?.getInput() ?: ""
        val confirm = confirmPassInput?.getInput() ?: ""
        if (username.isEmpty()) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_username))
        } else if (username.length < 4) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_username_valid))
        } else if (email.isEmpty()) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_email))
        } else if (!email.isValidEmail()) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_email_valid))
        } else if (password.isEmpty()) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_password))
        } else if (password.length < 8) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_password_valid))
        } else if (confirm.isEmpty()) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_confirm_password))
        } else if (confirm.length < 8) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_confirm_password_valid))
        } else if (password != confirm) {
            DialogHelper.showSnackbar(layout!!, getString(R.string.ask_match_password))
        } else {
            DialogHelper.hideKeyboard(activity!!, layout!!)
            // Without a stored username the verify presenter is asked first
            if (ScreenTimeManager.username.isEmpty()) {
                // presenter is null before onCreate, and the safe call then does nothing. A
                // successful verification comes back through onVerified.
                presenter?.requestVerify()
            } else {

                // A new SignupApi service is created from the shared Retrofit instance on each
                // submit.
                val api = NetworkConfig.retrofit.create(SignupApi::class.java)
                val call = api.signUp(
                    ScreenTimeManager.buildDeviceAuthorization(activity!!),
                    username, email, password
                )
                val apiCallback: ApiCallback<ResponseBody> =
                    object : ApiCallback<ResponseBody> {
                        override fun onStart(request: ApiRequest<ResponseBody>?) {
                            showLoading()
                        }

                        override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                            hideLoading()
                            DialogHelper.showMessage(activity!!, message)
                        }

                        override fun onSuccess(request: ApiRequest<ResponseBody>?, tag: ResponseBody?) {
                            val response = request?.response
                            // user is null when there is no parsed response, or when
                            // UserData.fromJson returns null for its data object.
                            val user = if (response == null) null else UserData.fromJson(activity!!, response.optJSONObject(getString(R.string.key_data)))
                            if (user == null) {
                                var message = request?.message
                                if (message == null) message = getString(R.string.error_occurred)
                                // Routes the failure through onError so loading is hidden and a
                                // message is shown. The request's message is used first, falling
                                // back to the generic error string.
                                this.onError(request, message!!)
                            } else {
                                hideLoading()
                                UserPrefs.setFullName(activity!!, user.getName() ?: "")
                                UserPrefs.setUsername(activity!!, user.getUsername() ?: "")
                                UserPrefs.setEmail(activity!!, user.getEmail() ?: "")
                                // The alert prefers the server's message. The default screen opens
                                // only when the alert's action runs, not when the user is stored.
                                DialogHelper.showAlert(
                                    activity!!,
                                    getString(R.string.signup),
                                    request?.message ?: getString(R.string.signup_successful)) {
                                    ScreenTimeManager.openDefaultScreen(activity!!)
                                    hideLoading()
                                }
                            }
                        }
                    }
                // Stored so onDestroy can cancel it. A later submit replaces the reference with
                // the new request.
                request = ApiRequest(activity!!, call, apiCallback)
                request!!.execute()
            }
        }
    }

    /**
     * After verification, the whole form is validated again before anything is sent.
     */
    override fun onVerified() {
        hideLoading()
        submit()
    }

    override fun onVerifyStarted() {
        showLoading()
    }

    /**
     * Matches by identity against the buttons found in onCreate.
     */
    override fun onClick(v: View) {
        if (v === backButton) onBackPressed()
        else if (v === registerButton) submit()
    }

    override fun onError(error: String) {
        hideLoading()
        DialogHelper.showMessage(activity!!, error)
    }

    /**
     * Only hides loading; no message is shown here.
     */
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity!!.setContentView(R.layout.controller_signup)

        layout = activity!!.findViewById(R.id.layoutMain) as FrameLayout?
        backButton = activity!!.findViewById(R.id.buttonBack) as ImageButton?
        backButton?.setOnClickListener(this)
        registerButton = activity!!.findViewById(R.id.buttonRegister) as Button?
        registerButton?.setOnClickListener(this)

        userInput = activity!!.findViewById(R.id.inputUser) as ItemInput?
        emailInput = activity!!.findViewById(R.id.inputEmail) as ItemInput?
        passInput = activity!!.findViewById(R.id.inputPass) as ItemInput?
        confirmPassInput = activity!!.findViewById(R.id.inputPass2) as ItemInput?

        passInput?.getControl()?.setTypeface(userInput?.getControl()?.typeface)
        confirmPassInput?.getControl()?.setTypeface(userInput?.getControl()?.typeface)
        // Created last, with this controller as its listener for the verify callbacks.
        presenter = DeviceVerifier(activity!!, this)
    }
}
