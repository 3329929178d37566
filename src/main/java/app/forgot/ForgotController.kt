/*
 * Lets the user ask for a password reset by email. onCreate fills the email field from UserPrefs
 * and wires the back and submit buttons to onClick. submitEmail checks the address, then sends it
 * through a Retrofit ForgotPasswordApi call wrapped in an ApiRequest. When ScreenTimeManager has
 * no username, it asks DeviceVerifier to verify first, and that verifier's onVerified callback
 * runs submitEmail again.
 */
package app.forgot

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import app.account.api2.ForgotPasswordApi
import app.ui.base.BaseController
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.text.isValidEmail
import app.util2.DialogHelper
import app.verify.response.DeviceVerifier
import app.verify.response.VerifyListener
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import okhttp3.ResponseBody

internal class ForgotController(activity: AppCompatActivity) : BaseController(activity), VerifyListener,
    View.OnClickListener {
    private var rootLayout: FrameLayout? = null
    private var submitButton: Button? = null
    private var backButton: ImageButton? = null
    private var emailInput: ItemInput? = null
    private var presenter: DeviceVerifier? = null
    /**
     * Holds only the latest request, so onDestroy cancels that one and no earlier ones.
     */
    private var currentRequest: ApiRequest<ResponseBody>? = null

    override fun onDestroy() {
        super.onDestroy()
        if (currentRequest != null) {
            currentRequest!!.cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity.setContentView(R.layout.controller_forgot)
        rootLayout = activity.findViewById(R.id.layoutMain)
        backButton = (activity.findViewById<ImageButton?>(R.id.buttonBack)?.apply {
            setOnClickListener(this@ForgotController)
        })
        submitButton = activity.findViewById<Button?>(R.id.buttonRegister)?.apply {
            setOnClickListener(this@ForgotController)
        }
        emailInput = activity.findViewById<ItemInput?>(R.id.inputEmail)
        presenter = DeviceVerifier(activity, this)
        // The stored email is shown so the user can usually submit without typing.
        emailInput?.input = UserPrefs.getEmail(activity)
    }

    override fun onClick(view: View?) {
        if (view == backButton) {
            onBackPressed()
        } else if (view == submitButton) {
            submitEmail()
        }
    }

    /**
     * The empty check runs before the format check, so each failure gets its own snackbar and
     * nothing is sent.
     */
    fun submitEmail() {
        val email = emailInput?.input ?: ""
        if (email.isEmpty()) {
            DialogHelper.showSnackbar(rootLayout as View, getString(R.string.ask_email))
            return
        } else if (!email.isValidEmail()) {
            DialogHelper.showSnackbar(rootLayout as View, getString(R.string.ask_email_valid))
            return
        }
        DialogHelper.hideKeyboard(activity, rootLayout as View)
        // No username means the device is not verified yet, so verification runs instead of the
        // request. Its onVerified callback reads the field again and resubmits.
        if (ScreenTimeManager.username.isEmpty()) {
            presenter?.requestVerify()
            return
        }
        val api = NetworkConfig.retrofit.create(ForgotPasswordApi::class.java)
        // The call carries an authorization value built for this device, along with the email.
        val request = api.forgotPassword(ScreenTimeManager.buildDeviceAuthorization(activity), email)
        val callback: ApiCallback<ResponseBody> = object : ApiCallback<ResponseBody> {
            override fun onError(apiRequest: ApiRequest<ResponseBody>?, error: String) {
                hideLoading()
                DialogHelper.showMessage(activity, error)
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, result: ResponseBody?) {
                // A success only counts when the request holds a response. Otherwise it goes to
                // onError with the request's message, or the generic error string if there is
                // none. Dismissing the success alert finishes the activity.
                if (request?.response != null) {
                    hideLoading()
                    DialogHelper.showAlert(
                        activity,
                        getString(R.string.forgot_password),
                        request.message
                    ) { activity.finish() }
                } else {
                    onError(
                        request,
                        request?.message ?: getString(R.string.error_occurred)
                    )
                }
            }
        }
        currentRequest = ApiRequest<ResponseBody>(activity, request, callback)
        currentRequest?.execute()
    }

    /**
     * Closes the controller and returns false in every case.
     */
    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onVerified() {
        hideLoading()
        submitEmail()
    }

    override fun onVerifyStarted() {
        showLoading()
    }

    override fun onError(error: String) {
        hideLoading()
        DialogHelper.showMessage(activity, error)
    }

    /**
     * Only the loading display is hidden, and no message is shown.
     */
    override fun onUpdateRequired() {
        hideLoading()
    }
}
