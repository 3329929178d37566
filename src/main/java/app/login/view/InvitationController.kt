/*
 * Shows a pending invitation fetched by the hash from the launching intent and lets the user
 * accept it. onCreate reads the hash, finishing at once when it is empty, and binds the views with
 * the accept button disabled. onResume loads the invitation while none is held, and a successful
 * load stores the user, fills in the e-mail and role and enables the button. Accepting sends the
 * held role back under the same hash, then clears the invitation kept in ScreenTimeManager. Both
 * calls share one request field, which onDestroy cancels.
 */
package app.login.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.account.api.AccountApi
import app.account.model.UserAccount
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.ui.base.BaseController
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

/**
 * A pending invitation to join an account (the hash of the invited user, from the invitation link), opened by the
 * log in of a user without an account. It shows the invited e-mail and role; accepting it joins the account with
 * that role, and the log in then finds the account.
 */
class InvitationController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener,
    TitleBar.TitleBarListener {

    private var titleBar: TitleBar? = null
    private var emailText: TextView? = null
    private var roleText: TextView? = null
    private var acceptButton: Button? = null

    /**
     * Empty means no invitation: onCreate finishes the activity then, and onResume checks it as
     * well, so no call is made with an empty hash.
     */
    private var hash = ""
    /**
     * Set only by a successful load; until then the accept button stays disabled and
     * acceptInvitation returns without a call.
     */
    private var user: UserAccount? = null
    /**
     * The call in flight, either the load or the accept; a new call replaces the field, so
     * onDestroy cancels only the latest one.
     */
    private var request: ApiRequest<ResponseBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hash = activity.intent.getStringExtra(getString(R.string.key_hash)) ?: ""
        if (hash.isEmpty()) {
            activity.finish()
            return
        }
        activity.setContentView(R.layout.controller_invitation)
        titleBar = activity.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(R.string.invitation))
        titleBar?.setLeft(ContextCompat.getDrawable(activity, R.drawable.ic_back_white_24dp))
        titleBar?.setOnButtonListener(this)
        emailText = activity.findViewById(R.id.textEmail)
        roleText = activity.findViewById(R.id.textRole)
        acceptButton = activity.findViewById(R.id.buttonSubmit)
        acceptButton?.setOnClickListener(this)
        acceptButton?.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        // Loading only while user is null means a resume after a successful load does not fetch
        // again.
        if (user == null && hash.isNotEmpty()) {
            loadInvitation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    private fun loadInvitation() {
        val call = NetworkConfig.retrofit.create(AccountApi::class.java)
            .getUser(ScreenTimeManager.buildAuthHeaders(activity), hash, "")
        request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                // The user is read from the data object of the parsed response, not from the raw
                // body passed to this method.
                val result = UserAccount.fromJson(activity, request?.response?.optJSONObject(getString(R.string.key_data)))
                if (result == null) {
                    // A null parse goes through onError so the spinner is hidden and the message
                    // dialog closes the screen, the same as a failed call, with the server's
                    // message or a generic one.
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                    return
                }
                hideLoading()
                user = result
                emailText?.text = result.email ?: ""
                roleText?.text = result.role?.title ?: ""
                acceptButton?.isEnabled = true
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                // The dialog's callback closes the screen, because without a loaded invitation
                // there is nothing to accept.
                DialogHelper.showMessage(activity, message) { close() }
            }
        })
        request?.execute()
    }

    private fun acceptInvitation() {
        // Without a loaded invitation nothing is sent; the disabled button normally keeps this
        // from being reached.
        val invited = user ?: return
        val call = NetworkConfig.retrofit.create(AccountApi::class.java)
            .updateUser(ScreenTimeManager.buildAuthHeaders(activity), hash, invited.role?.role ?: "", "", "")
        request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                hideLoading()
                // The invitation is used up: the next log in finds the account instead of coming back here.
                ScreenTimeManager.inviteKey = ""
                ScreenTimeManager.inviteEmail = ""
                DialogHelper.showAlert(activity, getString(R.string.invitation), request?.message) { close(false) }
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                // Unlike a failed load, a failed accept leaves the screen open, so the button can
                // be pressed again.
                DialogHelper.showMessage(activity, message)
            }
        })
        request?.execute()
    }

    override fun onClick(view: View?) {
        if (view == acceptButton) {
            acceptInvitation()
        }
    }

    override fun onLeftClick() {
        close()
    }
}
