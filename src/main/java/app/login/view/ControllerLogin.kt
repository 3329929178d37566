/*
 * Runs the login screen. onCreate inflates the layout, routes the three buttons to onClick, fills
 * in the stored username and creates a DeviceVerifier that reports back to this class.
 * attemptLogin checks the form locally, then either asks the verifier first or sends the login
 * call through ApiRequest. A successful login stores the user data, picks a current account and,
 * after one second, opens home or the account dialog. That dialog can start the plan selector,
 * whose result comes back through onActivityResult under request code 100.
 */
package app.login.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import app.ui.base.BaseController
import app.account.model.Product
import app.core.NetworkConfig
import app.login.api.LoginApi
import app.login.api.UserInfo
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.session.ScreenTimeManager
import app.session.ScreenTimeSocket
import app.session.UserPrefs
import app.util2.DialogHelper
import app.verify.response.DeviceVerifier
import app.verify.response.VerifyListener
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import okhttp3.ResponseBody

/**
 * Implements both VerifyListener and View.OnClickListener, so callbacks from DeviceVerifier and
 * clicks from all three buttons are handled here.
 */
class ControllerLogin(activity: AppCompatActivity) : BaseController(activity), VerifyListener, View.OnClickListener {

    private var rootLayout: FrameLayout? = null
    private var backButton: ImageButton? = null
    private var loginButton: Button? = null
    private var forgotButton: Button? = null

    private var userInput: ItemInput? = null
    private var passInput: ItemInput? = null

    private var presenter: DeviceVerifier? = null
    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so the
     * delayed navigation below runs on that thread.
     */
    val handler = Handler()
    /**
     * Holds the latest login request so onDestroy can cancel it; it stays null until an attempt
     * reaches the network.
     */
    private var request: ApiRequest<ResponseBody>? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        activity.setContentView(R.layout.controller_login)

        // get views
        rootLayout = activity.findViewById(R.id.layoutMain)

        backButton = activity.findViewById(R.id.buttonBack)
        backButton?.setOnClickListener(this)

        loginButton = activity.findViewById(R.id.buttonRegister)
        loginButton?.setOnClickListener(this)

        forgotButton = activity.findViewById(R.id.buttonForgot)
        forgotButton?.setOnClickListener(this)

        //load views
        userInput = activity.findViewById(R.id.inputUser)
        passInput = activity.findViewById(R.id.inputPass)
        passInput?.control?.typeface = userInput?.control?.typeface

        // setup verify presenter
        presenter = DeviceVerifier(activity, this)

        // prepare login form
        userInput?.input = UserPrefs.getUsername(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the request from the latest network attempt; the safe call skips this when no
        // request was ever made.
        request?.cancel()
    }

    override fun onBackPressed(): Boolean {
        close()
        // Returns false after close(); the caller's handling of that value is not shown here.
        return false
    }

    /**
     * Called by the verifier on failure; it clears the loading state that onVerifyStarted showed
     * before showing the message.
     */
    override fun onError(error: String) {
        hideLoading()
        DialogHelper.showMessage(activity, error)
    }

    /**
     * Only clears the loading state; no message or navigation follows.
     */
    override fun onUpdateRequired() {
        hideLoading()
    }

    fun openHome() {
        ScreenTimeManager.openMainActivity(activity)
    }

    fun openForgotPassword() {
        ScreenTimeManager.openProxy(activity, 4)
    }

    fun showAccountDialog() {
        // Uses !!, so inviteKey and inviteEmail must be non-null here. The proxy with hash is
        // opened only when both are set and inviteEmail equals the stored email.
        if (ScreenTimeManager.inviteKey!!.isNotEmpty()
                && ScreenTimeManager.inviteEmail!!.isNotEmpty()
                && ScreenTimeManager.inviteEmail == UserPrefs.getEmail(activity)) {
            // createProxyIntent may return null; putExtra is then skipped and startIntent receives
            // null.
            val intent = ScreenTimeManager.createProxyIntent(activity, 7)
            intent?.putExtra(activity.getString(R.string.key_hash), ScreenTimeManager.inviteKey)
            startIntent(intent)
            return
        }
        // A confirm answer opens the plan selector, and a decline logs out and closes this
        // activity.
        DialogHelper.showConfirm(activity
                , getString(R.string.account)
                , getString(R.string.account_none)) { result ->
            if (result) {
                // request code 100 is handled in onActivityResult
                ScreenTimeManager.startPlanSelector(activity, -1, 100)
            } else {
                ScreenTimeManager.logoutAndOpenLogin(activity)
                activity.finish()
            }
        }
    }

    fun attemptLogin() {
        // A missing input view counts as an empty string, so the checks below report it as a
        // missing value.
        val username = userInput?.input ?: ""
        val password = passInput?.input ?: ""

        // The checks run in order and the first failure shows its snackbar and stops. For example,
        // username "abc" fails the length check (3 < 4), and password "1234567" fails the last
        // check (7 < 8).
        if (username.isEmpty()) {
            DialogHelper.showSnackbar(rootLayout as View, getString(R.string.ask_username))
            return
        } else if (username.length < 4) {
            DialogHelper.showSnackbar(rootLayout as View, getString(R.string.ask_username_valid))
            return
        } else if (password.isEmpty()) {
            DialogHelper.showSnackbar(rootLayout as View, getString(R.string.ask_password))
            return
        } else if (password.length < 8) {
            DialogHelper.showSnackbar(rootLayout as View, getString(R.string.ask_password_valid))
            return
        }

        DialogHelper.hideKeyboard(activity, rootLayout as View)
        // When ScreenTimeManager.username is empty, device verification runs first, and onVerified
        // calls this method again.
        if (ScreenTimeManager.username.isEmpty()) {
            presenter?.requestVerify()
        } else {
            val api = NetworkConfig.retrofit.create(LoginApi::class.java)
            // The device authorization value is sent along with the typed credentials.
            val call = api.login(ScreenTimeManager.buildDeviceAuthorization(activity)
                    , username
                    , password)
            val callback = object : ApiCallback<ResponseBody> {

                override fun onStart(request: ApiRequest<ResponseBody>?) {
                    showLoading()
                }

                override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                    // This path goes ahead only when the request has a parsed response whose data
                    // object UserInfo.parse accepts; otherwise it falls through to the generic
                    // error.
                    if (request?.response != null) {
                        val json = request.response?.optJSONObject(getString(R.string.key_data))
                        val userInfo = UserInfo.parse(activity, json)
                        if (userInfo != null) {
                            hideLoading()
                            // store user info
                            UserPrefs.setFullName(activity, userInfo.name ?: "")
                            UserPrefs.setUsername(activity, userInfo.username ?: "")
                            UserPrefs.setEmail(activity, userInfo.email ?: "")
                            // store session value
                            ScreenTimeManager.session = userInfo
                            // store accounts
                            ScreenTimeManager.accounts.clear()
                            userInfo.accounts?.let { ScreenTimeManager.accounts.addAll(it) }
                            // check if user has account
                            if (ScreenTimeManager.accounts.size > 0) {
                                ScreenTimeManager.setAccountCredentials(null)
                                // Picks the first owned account, or the first account if none is
                                // owned. For example, [shared, owned, owned] gives 1, and [shared,
                                // shared] gives -1, which becomes 0.
                                var indexPosition = ScreenTimeManager.accounts.indexOfFirst { it.owned == true }
                                if (indexPosition == -1) indexPosition = 0
                                ScreenTimeManager.currentAccount = ScreenTimeManager.accounts[indexPosition]
                                PermissionManager.checker.load(activity, ScreenTimeManager.accounts[indexPosition].permissions)
                                // Uses the application context, not the activity.
                                ScreenTimeSocket.restart(activity.applicationContext)
                                // Both branches wait 1000 ms before moving on, and the loading
                                // state is already hidden at this point.
                                handler.postDelayed(Runnable {
                                    openHome()
                                }, 1000)
                            } else {
                                handler.postDelayed(Runnable {
                                    showAccountDialog()
                                }, 1000)
                            }
                            return
                        }
                    }

                    // Reached when the response is null or parsing fails; onError then hides the
                    // loading state.
                    onError(request, getString(R.string.error_occurred))
                }

                override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                    hideLoading()
                    DialogHelper.showMessage(activity, message)
                }

            }
            // The request is stored before execute so that onDestroy can cancel it while it is in
            // flight.
            this.request = ApiRequest(activity, call, callback)
            this.request?.execute()
        }
    }

    override fun onVerified() {
        hideLoading()
        // Retries the login now that verification is done.
        attemptLogin()
    }

    override fun onVerifyStarted() {
        // Verification has started.
        showLoading()
    }

    override fun onClick(view: View?) {
        // Compares views by reference against the stored buttons; any other view is ignored.
        when {
            view == backButton -> {
                onBackPressed()
            }
            view == loginButton -> {
                attemptLogin()
            }
            view == forgotButton -> {
                openForgotPassword()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to the base class only.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A product read from the result extras opens proxy screen 70 with the product id
                // as the plan, or 0 when the id is null.
                val product = Product.fromBundle(activity, data.extras)
                if (product != null) {
                    val intent = ScreenTimeManager.createProxyIntent(activity, 70)
                    intent?.putExtra(getString(R.string.key_plan), product.id ?: 0)
                    ScreenTimeManager.startIntent(activity, intent)
                    activity.finish()
                    return
                }
            }

            // A cancelled result, missing data or an unreadable product all end in logout and a
            // return to login.
            ScreenTimeManager.logoutAndOpenLogin(activity)
            activity.finish()
        }
    }

    companion object {
        private val TAG: String = ControllerLogin::class.java.simpleName
    }

}
