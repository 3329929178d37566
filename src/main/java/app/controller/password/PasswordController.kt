/*
 * Runs a change-password screen. onCreate inflates the layout, registers this controller for the
 * title bar and submit button, and sets the regular font on the three password inputs. Tapping
 * submit calls submitPassword, which checks the fields in a fixed order and shows a snackbar for
 * the first one that fails. When every check passes, it hides the keyboard and sends the current
 * and new passwords with auth headers through an ApiRequest, which it keeps so that onDestroy can
 * cancel it. On success an alert appears, and dismissing it closes the controller; on failure a
 * message is shown.
 */
package app.controller.password

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.user.api.UserPasswordApi
import app.util2.DialogHelper
import app.ui.base.BaseController
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

class PasswordController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener, TitleBar.TitleBarListener {
  private var titleBar: TitleBar? = null
  private var layoutMain: LinearLayout? = null
  private var submitButton: Button? = null
  private var oldPasswordInput: ItemInput? = null
  private var newPasswordInput: ItemInput? = null
  private var confirmPasswordInput: ItemInput? = null

  /**
   * Holds the most recent change request. It stays null until a submission passes validation, and
   * each later valid submit replaces it.
   */
  private var request: ApiRequest<ResponseBody>? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activity.setContentView(R.layout.controller_password)

    layoutMain = activity.findViewById(R.id.layoutMain)

    titleBar = activity.findViewById(R.id.titleBar)
    titleBar?.setOnButtonListener(this)

    submitButton = activity.findViewById(R.id.buttonSubmit)
    submitButton?.setOnClickListener(this)

    oldPasswordInput = activity.findViewById(R.id.inputPass)
    newPasswordInput = activity.findViewById(R.id.inputPass1)
    confirmPasswordInput = activity.findViewById(R.id.inputPass2)

    oldPasswordInput?.control?.typeface = NetworkConfig.regularFont
    newPasswordInput?.control?.typeface = NetworkConfig.regularFont
    confirmPasswordInput?.control?.typeface = NetworkConfig.regularFont
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops a pending change request when the controller is destroyed; nothing happens if no
    // request was ever sent.
    request?.cancel()
  }

  override fun onClick(view: View?) {
    when (view) {
      submitButton -> submitPassword()
    }
  }
  fun submitPassword() {
    // A missing input view or a null input becomes an empty string, so it fails the first matching
    // emptiness check and does not reach the network.
    val currentPassword = oldPasswordInput?.input ?: ""
    val newPassword = newPasswordInput?.input ?: ""
    val confirmPassword = confirmPasswordInput?.input ?: ""

    // Branches are tested from top to bottom, and only the first match shows a message. For
    // example, new "abcd1234" with confirm "abcd123" stops at the confirm length check (7 < 8)
    // before the mismatch check runs.
    when {
      currentPassword.isEmpty() ->
        DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_password_current))
      currentPassword.length < 8 ->
        DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_password_current_valid))
      newPassword.isEmpty() ->
        DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_password_new))
      newPassword.length < 8 ->
        DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_password_new_valid))
      confirmPassword.isEmpty() ->
        DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_confirm_password_new))
      confirmPassword.length < 8 ->
        DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_confirm_password_valid_new))
      // The comparison is exact and case-sensitive. The confirm value is only checked here and is
      // never sent.
      newPassword != confirmPassword ->
        DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_match_password_new))
      else -> {
        DialogHelper.hideKeyboard(activity, layoutMain as View)
        val api = NetworkConfig.retrofit.create(UserPasswordApi::class.java)

        // Only the current and new passwords go to the server, together with the auth headers
        // built from the activity.
        val call = api.changePassword(ScreenTimeManager.buildAuthHeaders(activity), currentPassword, newPassword)
        val apiCallback = object : ApiCallback<ResponseBody> {
          override fun onStart(request : ApiRequest<ResponseBody>?) {
            showLoading()
          }
          override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
            // A success callback that carries no response is treated as a failure. It is passed to
            // onError with the request's message, or with the generic error text if that message
            // is null.
            if (request?.response != null) {
              hideLoading()
              DialogHelper.showAlert(activity, getString(R.string.change_password), request.message) {
                // close runs only after the user dismisses the alert, so the confirmation
                // stays visible until then.
                close(false)
              }
            }
            else {
              onError(request, request?.message ?: getString(R.string.error_occurred))
            }
          }
          // Shared by real failures and by empty successes, so the loading indicator is hidden on
          // every failing path.
          override fun onError(request : ApiRequest<ResponseBody>?, error : String) {
            hideLoading()
            DialogHelper.showMessage(activity, error)
          }
        }
        // The request is stored so that onDestroy can cancel it, and it is executed as soon as it
        // is created.
        this.request = ApiRequest(activity, call, apiCallback).also {
          it.execute()
        }
      }
    }
  }
  override fun onLeftClick() {
    close()
  }
  /**
   * The right and option title-bar buttons do nothing on this screen; only the left button closes
   * it.
   */
  override fun onRightClick() {
  }
  override fun onOptionClick() {
  }
  override fun onBackPressed(): Boolean {
    close()
    return false
  }
}
