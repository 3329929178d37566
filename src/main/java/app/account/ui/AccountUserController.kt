/*
 * Drives a single form that either invites a user or edits an existing one, chosen once in
 * onCreate by whether a hash arrived in the intent. onResume fetches the account's roles and, in
 * edit mode, then the user, both through load, which closes the screen on any failure. The chosen
 * permissions live in selection. A role pick, the loaded user and the permissions screen's result
 * each replace it, and updatePermissions redraws it as a count. save validates the form, sends an
 * invite or an update, posts the saved user as an event and closes.
 */
package app.account.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.account.api.AccountApi
import app.account.model.Role
import app.account.model.RoleSet
import app.account.model.UserAccount
import app.core.EventMessage
import app.core.NetworkConfig
import app.http.JsonListUtils
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.text.isValidEmail
import app.ui.base.BaseController
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Invites a user to the current account by e-mail and role (no key_hash), or edits the role and permissions of the
 * user whose hash is given in key_hash. The roles and the permissions one may give come from the account's user
 * data; the permissions are picked in AccountPermissionsController. The users list hears of the result.
 */
class AccountUserController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener,
    TitleBar.TitleBarListener {

    private var mainLayout: FrameLayout? = null
    private var titleBar: TitleBar? = null
    private var emailInput: ItemInput? = null
    private var roleInput: ItemInput? = null
    private var permissionsText: TextView? = null
    private var permissionsButton: Button? = null
    private var submitButton: Button? = null

    /**
     * Empty means invite mode; it is assigned only in onCreate, and every mode test in the class
     * reads it.
     */
    private var hash = ""
    /**
     * Stays null until the user data call succeeds; onResume relies on that to fetch it only once,
     * and the permissions button does nothing before then.
     */
    private var roleSet: RoleSet? = null
    /**
     * Permission names sent with an update; always replaced by a new list rather than edited in
     * place.
     */
    private var selection = ArrayList<String>()
    /**
     * Holds only the latest call; each new call overwrites it, so onDestroy cancels at most that
     * one.
     */
    private var request: ApiRequest<ResponseBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hash = activity.intent.getStringExtra(getString(R.string.key_hash)) ?: ""
        activity.setContentView(R.layout.controller_account_user)

        mainLayout = activity.findViewById(R.id.layoutMain)
        titleBar = activity.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(if (hash.isEmpty()) R.string.invite_user else R.string.edit_user))
        titleBar?.setLeft(ContextCompat.getDrawable(activity, R.drawable.ic_back_white_24dp))
        titleBar?.setOnButtonListener(this)

        emailInput = activity.findViewById(R.id.inputEmail)
        // In edit mode the address is shown but locked, since the update call sends no e-mail.
        emailInput?.isEnabled = hash.isEmpty()
        roleInput = activity.findViewById(R.id.inputRole)
        permissionsText = activity.findViewById(R.id.textPermissions)
        permissionsButton = activity.findViewById(R.id.buttonPermissions)
        permissionsButton?.setOnClickListener(this)
        submitButton = activity.findViewById(R.id.buttonSubmit)
        submitButton?.setOnClickListener(this)
        submitButton?.setText(if (hash.isEmpty()) R.string.invite else R.string.update)

        // Only a member's permissions are edited here; an invited user gets the role's.
        val permissionsVisibility = if (hash.isEmpty()) View.GONE else View.VISIBLE
        permissionsText?.visibility = permissionsVisibility
        permissionsButton?.visibility = permissionsVisibility
        // Draws the count of the still-empty selection, so the text shows zero before any data
        // arrives.
        updatePermissions()
    }

    override fun onResume() {
        super.onResume()
        if (roleSet == null) {
            load(NetworkConfig.retrofit.create(AccountApi::class.java).getUserData(ScreenTimeManager.buildAuthHeaders(activity))) {
                roleSet = RoleSet.fromJson(activity, it)
                // The lambda gives the role key when asked for a value and the title otherwise, so
                // selectedValue, compared below and in save, is the key.
                roleInput?.setPickerList(roleSet?.roles ?: emptyList<Role>()) { item: Any, value: Boolean ->
                    if (value) (item as Role).role else (item as Role).title
                }
                // A picked role brings its own permissions, which may then be edited.
                roleInput?.onInputChanged = ItemInput.InputChangeListener { input, _ ->
                    roleSet?.roles?.find { it.role == input.selectedValue }?.let {
                        selection = ArrayList(it.permissions ?: emptyList())
                        updatePermissions()
                    }
                }
                // The user is fetched only after the roles, so selectByValue has a list to match
                // the user's role against.
                if (hash.isNotEmpty()) {
                    load(NetworkConfig.retrofit.create(AccountApi::class.java)
                        .getUser(ScreenTimeManager.buildAuthHeaders(activity), hash, getString(R.string.key_data))) { data ->
                        val user = UserAccount.fromJson(activity, data)
                        emailInput?.input = user?.email ?: ""
                        roleInput?.selectByValue(user?.role?.role)
                        // Set after selectByValue so the user's own allowed list wins over any
                        // defaults a role pick applied; it falls back to the role's permissions,
                        // then to an empty list.
                        selection = ArrayList(user?.data?.permissions?.allowed ?: user?.role?.permissions ?: emptyList())
                        updatePermissions()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    /** Runs a call and hands its data object on; a failure shows the message and closes the screen. */
    private fun load(call: retrofit2.Call<ResponseBody>, onData: (JSONObject) -> Unit) {
        // Also used for the nested user call, which replaces the stored request after the first
        // call has finished.
        request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                val data = request?.response?.optJSONObject(getString(R.string.key_data))
                // A success without a data object is treated as a failure, so the screen still
                // closes.
                if (data == null) {
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                    return
                }
                hideLoading()
                onData(data)
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                // Unlike in save, a failed load closes the screen once the message is dismissed,
                // since the form cannot work without the roles.
                DialogHelper.showMessage(activity, message) { close() }
            }
        })
        request?.execute()
    }

    private fun updatePermissions() {
        // The second argument adds a plural suffix: a count of 1 gives an empty string, while 0 or
        // 3 give "s".
        permissionsText?.text = String.format(getString(R.string.format_permissions_selected),
            selection.size, if (selection.size == 1) "" else "s")
    }

    private fun save() {
        val email = emailInput?.input?.trim() ?: ""
        val role = roleInput?.selectedValue as String? ?: ""
        // The address is checked only when inviting; in edit mode it is ignored.
        if (hash.isEmpty() && !email.isValidEmail()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_email_valid))
        }
        if (role.isEmpty()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_role))
        }
        // Both checks passed; the keyboard is hidden before the loading overlay shows.
        DialogHelper.hideKeyboard(activity, mainLayout as View)

        val api = NetworkConfig.retrofit.create(AccountApi::class.java)
        val call = if (hash.isEmpty()) {
            api.inviteUser(ScreenTimeManager.buildAuthHeaders(activity), email, role)
        } else {
            // The permissions go as a JSON string of the selection, or as an empty string when
            // that cannot be built.
            api.updateUser(ScreenTimeManager.buildAuthHeaders(activity), hash, role, "",
                JsonListUtils.listToJson(activity, selection)?.toString() ?: "")
        }
        request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                val user = UserAccount.fromJson(activity, request?.response?.optJSONObject(getString(R.string.key_data)))
                // An answer without a user object counts as an error, which shows the message and
                // leaves the form open for another try.
                if (user == null) {
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                    return
                }
                hideLoading()
                // A new invitation goes to the top of the users list; an edited user is replaced in it.
                EventMessage.post(EventMessage(if (hash.isEmpty()) 1002 else 1003, request?.message, user))
                DialogHelper.showToast(activity, request?.message)
                close(false)
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                // The screen stays open so the form can be sent again.
                DialogHelper.showMessage(activity, message)
            }
        })
        request?.execute()
    }

    override fun onClick(view: View?) {
        when (view) {
            permissionsButton -> {
                // Does nothing until the roles have loaded.
                val permissions = roleSet?.permissions ?: return
                val intent = ScreenTimeManager.createProxyIntent(activity, 73)
                    .putExtra(getString(R.string.key_data), permissions.toBundle(activity))
                    .putStringArrayListExtra(getString(R.string.key_permissions), selection)
                activity.startActivityForResult(intent, PERMISSIONS_REQUEST)
            }
            submitButton -> save()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PERMISSIONS_REQUEST && resultCode == Activity.RESULT_OK) {
            // A result without the list keeps the current selection.
            selection = data?.getStringArrayListExtra(getString(R.string.key_permissions)) ?: selection
            updatePermissions()
        }
    }

    override fun onLeftClick() {
        close()
    }

    companion object {
        /**
         * Request code matched in onActivityResult to pick out the permissions result.
         */
        private const val PERMISSIONS_REQUEST = 100
    }
}
