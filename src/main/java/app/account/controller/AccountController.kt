/*
 * Runs an account form screen in one of two modes, chosen by the integer plan extra read in
 * onCreate. When the value is zero the screen edits the current account, which onResume fetches
 * until a fetch succeeds. A positive value creates a new account under that plan. onCreate binds
 * the views and listeners and fills the fields before any account exists. A successful load stores
 * the account, reloads permissions, sets up the title-bar and submit button, and fills the fields
 * again. The submit button leads to saveAccount, which validates the fields, then sends a create
 * or update request; both requests are kept in fields so onDestroy can cancel them.
 */
package app.account.controller

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.account.api.AccountApi
import app.account.model.Account
import app.ui.base.BaseController
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.session.ScreenTimeManager
import app.session.ScreenTimeSocket
import app.text.isValidEmail
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

/**
 * Serves as both the title-bar button listener and the submit button's click listener; onCreate
 * registers it with both views.
 */
class AccountController(activity: AppCompatActivity) : BaseController(activity),
    TitleBar.TitleBarListener, View.OnClickListener {

    var titleBar: TitleBar? = null
    var mainLayout: LinearLayout? = null
    var planText: TextView? = null

    var nameInput: ItemInput? = null
    var descriptionInput: ItemInput? = null
    var emailInput: ItemInput? = null
    var phoneInput: ItemInput? = null
    var addressInput: ItemInput? = null
    var cityInput: ItemInput? = null
    var zipInput: ItemInput? = null
    var stateInput: ItemInput? = null
    var countryInput: ItemInput? = null
    var submitButton: Button? = null

    /**
     * Set in onCreate from the intent extra, defaulting to 0; zero selects edit mode and a
     * positive value selects create mode.
     */
    var plan = 0
    /**
     * Becomes true only after a successful load, so a failed load leaves it false and the next
     * onResume tries again.
     */
    var loaded = false
    /**
     * Null until a load or save succeeds; fillInputs then shows empty strings.
     */
    var account: Account? = null

    /**
     * Each new request overwrites its field, so only the latest load or save can be cancelled from
     * onDestroy.
     */
    var loadCall: ApiRequest<ResponseBody>? = null
    var saveCall: ApiRequest<ResponseBody>? = null

    override fun onDestroy() {
        super.onDestroy()
        // A field that never received a request is null and the safe call skips it.
        saveCall?.cancel()
        loadCall?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Loading happens only when plan is exactly 0, never in create mode.
        if (!loaded && plan == 0) {
            loadAccount()
        }
    }

    private fun saveAccount() {

        // Each value is trimmed, and a missing view yields an empty string, which then fails the
        // matching check below.
        val accountName = nameInput?.input?.trim() ?: ""
        val accountDesc = descriptionInput?.input?.trim() ?: ""
        val accountEmail = emailInput?.input?.trim() ?: ""
        val phoneNumber = phoneInput?.input?.trim() ?: ""
        val streetAddress = addressInput?.input?.trim() ?: ""
        val zipCode = zipInput?.input?.trim() ?: ""
        val cityName = cityInput?.input?.trim() ?: ""
        val stateRegion = stateInput?.input?.trim() ?: ""
        val countryName = countryInput?.input?.trim() ?: ""

        // The edit permission is checked only in edit mode and not for the owner, who is shown the
        // submit button and enabled fields; creating an account under a plan needs no existing
        // permission.
        if (plan == 0 && account?.owned != true && !PermissionManager.checker.isAllowed(
                activity, "accounts", "edit"
            )
        ) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.no_permission))
        }

        // Checks run in this fixed order and return at the first failure, so one snackbar is shown
        // at a time; the zip code is never checked and may be sent empty.
        if (accountName.isEmpty()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_account_name))
        }

        if (accountDesc.isEmpty()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_account_desc))
        }

        // An empty email also fails here, since the same validity check covers it.
        if (!accountEmail.isValidEmail()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_account_email))
        }

        if (phoneNumber.isEmpty()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_account_phone_number))
        }

        if (streetAddress.isEmpty()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_account_address))
        }

        if (cityName.isEmpty()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_account_city))
        }

        if (stateRegion.isEmpty()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_account_state_region))
        }

        if (countryName.isEmpty()) {
            return DialogHelper.showSnackbar(mainLayout as View, getString(R.string.ask_account_country))
        }

        // The keyboard is hidden only once every check has passed.
        DialogHelper.hideKeyboard(activity, mainLayout as View)

        // Create and update share this callback; success needs a parseable account object under
        // the key_data entry of the response JSON.
        val callback = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) = showLoading()

            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                val responseJson = request?.response
                val result = responseJson?.let {
                    Account.fromJson(activity, it.optJSONObject(getString(R.string.key_data)))
                }

                if (result != null) {
                    hideLoading()
                    account = result

                    // In create mode the new account replaces the whole accounts list and becomes
                    // current, credentials are reset, permissions come from the new account, the
                    // socket restarts and the main screen opens.
                    if (plan > 0) {
                        DialogHelper.showMessage(activity, request?.message)

                        ScreenTimeManager.setAccountCredentials(null)
                        ScreenTimeManager.currentAccount = result

                        ScreenTimeManager.accounts.clear()
                        ScreenTimeManager.accounts.add(result)

                        PermissionManager.checker.load(activity, account?.permissions)
                        ScreenTimeSocket.restart(activity.applicationContext)

                        ScreenTimeManager.openMainActivity(activity)
                    } else {
                        // In edit mode the loading indicator stays up until the user confirms the
                        // dialog, where hideLoading is finally called.
                        DialogHelper.showConfirm(activity,
                            getString(R.string.account), request?.message ?: ""
                        ) {
                            // Session state is switched only when the saved account has the same
                            // hash as the current one; saving another account just passes it to
                            // updateAccount.
                            if (ScreenTimeManager.currentAccount != null &&
                                ScreenTimeManager.currentAccount?.hash == result.hash
                            ) {
                                // account was set to result above, so this is the freshly saved
                                // account.
                                ScreenTimeManager.currentAccount = account

                                ScreenTimeManager.setAccountCredentials(null)

                                PermissionManager.checker.load(activity, result.permissions)
                            }

                            ScreenTimeManager.updateAccount(activity, result)

                            hideLoading()
                        }
                    }

                    return
                }

                // A response without a parseable account is treated as an error, using the server
                // message when present.
                onError(request, (request?.message ?: getString(R.string.error_occurred)))
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }
        }

        // Both branches build the request the same way, except that create also sends the plan.
        if (plan > 0) {
            val api = NetworkConfig.retrofit.create(AccountApi::class.java)
            val call = api.createAccount(
                ScreenTimeManager.buildAuthHeaders(activity), plan, accountName, accountDesc,
                accountEmail, phoneNumber, streetAddress, cityName, zipCode,
                stateRegion, countryName
            )
            saveCall = ApiRequest(activity, call, callback)
            saveCall?.execute()
        } else {
            val api = NetworkConfig.retrofit.create(AccountApi::class.java)
            val call = api.updateAccount(
                ScreenTimeManager.buildAuthHeaders(activity), accountName, accountDesc,
                accountEmail, phoneNumber, streetAddress, cityName, zipCode,
                stateRegion, countryName
            )
            saveCall = ApiRequest(activity, call, callback)
            saveCall?.execute()
        }
    }

    /**
     * Checks permission only and ignores ownership; callers add the owned test themselves.
     */
    private fun canEdit(): Boolean {
        return PermissionManager.checker.isAllowed(
            activity, "accounts", "edit"
        )
    }

    private fun loadAccount() {
        val api = NetworkConfig.retrofit.create(AccountApi::class.java)
        val call = api.getAccount(ScreenTimeManager.buildAuthHeaders(activity))
        val callback = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) = showLoading()

            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                val responseJson = request?.response
                val result = responseJson?.let {
                    Account.fromJson(activity, it.optJSONObject(getString(R.string.key_data)))
                }

                if (result != null) {
                    hideLoading()

                    // Setting loaded here stops onResume from fetching again.
                    loaded = true
                    account = result
                    ScreenTimeManager.updateAccount(activity, result)

                    PermissionManager.checker.load(activity, result.permissions)

                    // The right title-bar button appears only with the users permission;
                    // onRightClick checks the same permission again before it acts.
                    titleBar?.setRight(
                        if (PermissionManager.checker
                                .isAllowed(
                                    activity, "accounts", "users"
                                )
                        ) {
                            ContextCompat.getDrawable(activity, R.drawable.ic_group_black_24dp)
                        } else null
                    )

                    // The label set in onCreate switches from create to update once an account is
                    // loaded.
                    submitButton?.setText(R.string.update)

                    // Uses the same owner-or-edit-permission rule that saveAccount applies, so a
                    // visible button can also pass that check.
                    submitButton?.visibility = if ((result.owned == true) || canEdit()) {
                        View.VISIBLE
                    } else View.GONE

                    fillInputs()

                    return
                }

                // Unlike saveAccount, a load failure always shows the generic message, not the
                // server's.
                onError(request, getString(R.string.error_occurred))
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                // hideLoading runs now and again when the message is dismissed.
                DialogHelper.showMessage(activity, message) { hideLoading() }
            }
        }

        loadCall = ApiRequest(activity, call, callback)
        loadCall?.execute()
    }

    /**
     * Called from onCreate with no account, so the fields start empty, and again after a
     * successful load.
     */
    private fun fillInputs() {
        nameInput?.input = account?.name ?: ""
        descriptionInput?.input = account?.description ?: ""
        emailInput?.input = account?.email ?: ""
        phoneInput?.input = account?.phone ?: ""

        addressInput?.input = account?.address ?: ""
        zipInput?.input = account?.zip ?: ""
        cityInput?.input = account?.city ?: ""
        stateInput?.input = account?.state ?: ""
        countryInput?.input = account?.country ?: ""

        // Fields are editable for owners, for users with edit permission, or in create mode; for
        // example, a fresh create screen with plan 3 and no account is enabled through plan > 0
        // alone.
        val enabled = (account?.owned == true) || canEdit() || plan > 0

        nameInput?.isEnabled = enabled
        descriptionInput?.isEnabled = enabled
        emailInput?.isEnabled = enabled

        phoneInput?.isEnabled = enabled
        addressInput?.isEnabled = enabled
        zipInput?.isEnabled = enabled
        cityInput?.isEnabled = enabled
        stateInput?.isEnabled = enabled
        countryInput?.isEnabled = enabled

        val planTitle = account?.plan?.title ?: ""

        // With a plan title the text uses format_plan; without one it shows create_an_account when
        // plan is not zero, and is blank otherwise.
        if (planTitle.isEmpty()) {
            planText?.text = if (plan != 0) getString(
                R.string.create_an_account
            ) else ""
        } else {
            planText?.text = String.format(getString(R.string.format_plan), planTitle)
        }

    }

    override fun onLeftClick() = close()
    override fun onSearch(phrase: String) = super.onSearch(phrase)

    /**
     * Only the submit button is handled; clicks from any other view do nothing.
     */
    override fun onClick(target: View?) {
        when (target) {
            submitButton -> {
                saveAccount()
            }
        }
    }

    /**
     * The branch has no else, so without the users permission the tap does nothing.
     */
    override fun onRightClick() {
        when {
            PermissionManager.checker.isAllowed(
                activity,
                "accounts",
                "users"
            ) -> {
                // 71 opens the account users screen
                ScreenTimeManager.openProxy(
                    activity, 71
                )
            }
        }
    }

    override fun onBackPressed(): Boolean {
        close()
        // close has already closed the screen, so false is returned.
        return false
    }

    override fun onCreate(instanceState: Bundle?) {
        super.onCreate(instanceState)

        // A missing extra gives 0, which means edit mode.
        plan = activity.intent.getIntExtra(getString(R.string.key_plan), 0)

        activity.setContentView(R.layout.controller_account)

        mainLayout = activity.findViewById(R.id.layoutMain)

        titleBar = activity.findViewById<TitleBar>(R.id.titleBar)?.apply {
            setOnButtonListener(this@AccountController)
        }

        submitButton = activity.findViewById<Button>(R.id.buttonSubmit)?.apply {
            setOnClickListener(this@AccountController)
        }

        planText = activity.findViewById(R.id.textPlan)

        nameInput = activity.findViewById(R.id.inputName)
        descriptionInput = activity.findViewById(R.id.inputDesc)
        emailInput = activity.findViewById(R.id.inputEmail)

        phoneInput = activity.findViewById(R.id.inputPhone)
        addressInput = activity.findViewById(R.id.inputAddress)
        cityInput = activity.findViewById(R.id.inputCity)
        zipInput = activity.findViewById(R.id.inputZip)
        stateInput = activity.findViewById(R.id.inputState)

        // The country picker lists ScreenTimeManager.countries and shows each item through
        // toString.
        countryInput = activity.findViewById<ItemInput>(R.id.inputCountry)?.apply {
            setPickerList(
                ScreenTimeManager.countries
            ) { item: Any, _: Boolean -> item.toString() }
        }

        // Starts as create; loadAccount changes it to update in edit mode.
        submitButton?.setText(R.string.create)
        titleBar?.setTitle(getString(if (plan == 0) R.string.account else R.string.account_setup))
        // The first fill runs with a null account, setting empty fields whose enabled state
        // depends only on canEdit and plan.
        fillInputs()
    }

}
