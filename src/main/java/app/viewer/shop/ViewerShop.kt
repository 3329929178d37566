/*
 * A shop screen fragment that shows the signed-in account's name, plan and licence, and offers
 * plan, licence, screen and restore actions. Each action is shown and allowed according to
 * PermissionManager. Account data comes from an AccountApi request when the fragment resumes with
 * no account, and again when an EventMessage with code 400 arrives. A plan picked in the selector
 * activity returns through onActivityResult to changePlan, which stores the new account and
 * reloads permissions. Restoring purchases goes through ShopManager and then refetches the
 * account. The fields account, showProgress and restoreWarningShown are shared between the click
 * handlers, the request callbacks and updateViews.
 */
package app.viewer.shop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.account.api.AccountApi
import app.account.model.Account
import app.account.model.Product
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.session.ScreenTimeManager
import app.session.ShopManager
import app.session.ShopManager.PurchasesCallback
import app.session.ShopManager.StatefulPurchase
import app.ui.base.BaseFragment
import app.ui.fragments.BackHandlingFragment
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar
import cloud.calderio.manager.android.controls.TitleBar.TitleBarListener
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call

/**
 * One instance handles both the title bar callbacks and the clicks of all six buttons; onClick
 * tells the buttons apart by comparing the clicked view with the stored references.
 */
class ViewerShop(navigator: BackHandlingFragment) : BaseFragment(navigator), TitleBarListener, View.OnClickListener {

    // Data
    private var account: Account? = null
    private val handler = Handler()
    /**
     * Set by fetchAccountWithProgress or fetchAccountSilently just before fetchAccount runs, and
     * read later inside that request's callbacks. True means the inline progress ring and a toast
     * on error; false means the loading overlay and a message dialog.
     */
    private var showProgress = false
    /**
     * Once true, restorePurchases skips the multi-account confirmation; only the reload event with
     * code 400 sets it back to false.
     */
    private var restoreWarningShown: Boolean = false

    // Views
    private var titleBar: TitleBar? = null
    /**
     * View references are nullable and set in onCreateView, so every later use goes through safe
     * calls and silently does nothing when a view is missing.
     */
    private var accountText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var planLayout: LinearLayout? = null
    private var planButton: FrameLayout? = null
    private var planText: TextView? = null
    private var planDescText: TextView? = null
    private var purchasesLayout: LinearLayout? = null
    private var creditButton: FrameLayout? = null
    private var licenceButton: FrameLayout? = null
    private var licenceDescText: TextView? = null
    private var storageButton: FrameLayout? = null
    private var actionsLayout: LinearLayout? = null
    private var screensButton: FrameLayout? = null
    private var restoreButton: FrameLayout? = null

    // REST API
    private var accountCall: ApiRequest<ResponseBody>? = null
    /**
     * Kept, like accountCall, so onDestroyView can cancel a request that is still running.
     */
    private var planChangeCall: ApiRequest<ResponseBody>? = null


    // @OVERRIDE BaseFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(R.layout.viewer_shop, container, false)
        fragment.setHasOptionsMenu(false)
        val layoutMain: FrameLayout? = view.findViewById(R.id.layoutMain)
        titleBar = view.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(R.string.shop))
        titleBar?.setOnButtonListener(this)
        accountText = view.findViewById(R.id.textAccount)
        progressBar = view.findViewById(R.id.progressRing)
        // The ring starts hidden; only a fetch in progress mode makes it visible.
        progressBar?.visibility = View.GONE
        planLayout = view.findViewById(R.id.layoutPlan)
        planButton = view.findViewById(R.id.layoutButtonPlan)
        planText = view.findViewById(R.id.textPlan)
        planDescText = view.findViewById(R.id.textPlanDesc)
        purchasesLayout = view.findViewById(R.id.layoutPurchases)
        creditButton = view.findViewById(R.id.layoutButtonCredit)
        val creditDescText: TextView? = view.findViewById(R.id.textCreditDesc)
        licenceButton = view.findViewById(R.id.layoutButtonLicence)
        licenceDescText = view.findViewById(R.id.textLicenceDesc)
        storageButton = view.findViewById(R.id.layoutButtonStorage)
        val storageDescText: TextView? = view.findViewById(R.id.textStorageDesc)
        actionsLayout = view.findViewById(R.id.layoutActions)
        screensButton = view.findViewById(R.id.layoutButtonScreens)
        restoreButton = view.findViewById(R.id.layoutButtonRestore)
        planButton?.setOnClickListener(this)
        creditButton?.setOnClickListener(this)
        licenceButton?.setOnClickListener(this)
        storageButton?.setOnClickListener(this)
        screensButton?.setOnClickListener(this)
        restoreButton?.setOnClickListener(this)
        // On first creation account is usually still null, so the texts are cleared and only the
        // permission-based visibility takes effect until a fetch finishes.
        updateViews()
        return view
    }

    /**
     * Both requests are cancelled and dropped so their callbacks do not go on to write to views or
     * call updateViews after the view hierarchy is gone.
     */
    override fun onDestroyView() {
        accountCall?.cancel()
        accountCall = null
        planChangeCall?.cancel()
        planChangeCall = null
    }


    // @OVERRIDE BaseFragment

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Registering here and unregistering in onDetach means events still arrive while the
        // fragment is attached but its view is destroyed.
        EventMessage.register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The fetch runs only while no account is loaded, so coming back to an already loaded
        // screen does not refetch; reloads happen through event 400 or after a restore.
        if (account == null) {
            fetchAccountSilently()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        EventMessage.unregister(this)
    }


    // @OVERRIDE Listener

    override fun onSearch(phrase: String) {
        // NO ACTION
    }

    override fun onLeftClick() {
        // The left title bar button only posts an event with code 300; some other component is
        // left to handle it.
        EventMessage.post(EventMessage(300))
    }

    override fun onOptionClick() {
        // NO ACTION
    }

    override fun onRightClick() {
        // NO ACTION
    }

    override fun onClick(v: View?) {
        if (v == planButton) {

            // PERMISSION: DENIED

            if (!PermissionManager.checker.isAllowed(activity, "accounts", "plan")) return

            // SHOW PLANS AND CHANGE ON SELECT

            ScreenTimeManager.startPlanSelector(activity, account?.plan?.id ?: -1, selectRequestCode)

        } else if (v == creditButton) {

            // PERMISSION: DENIED

            if (!PermissionManager.checker.isAllowed(activity, "purchases", "credit")) return

        } else if (v == licenceButton) {

            // PERMISSION: DENIED

            if (!PermissionManager.checker.isAllowed(activity, "purchases", "licence")) return

            // SHOW LICENCE PRICES

            val intent = ScreenTimeManager.createProxyIntent(activity, 75)
            // The account travels as a bundle under key_account; with no account loaded the extra
            // is null.
            intent.putExtra(getString(R.string.key_account), account?.toBundle(activity))
            activity.startActivity(intent)

        } else if (v == storageButton) {

            // PERMISSION: DENIED

            if (!PermissionManager.checker.isAllowed(activity, "purchases", "storage")) return

        } else if (v == screensButton) {

            // PERMISSION: DENIED

            if (!PermissionManager.checker.isAllowed(activity, "screens", "extend")) return

            // NO LICENCE UNITS TO ASSIGN

            if (account?.licence?.months == 0 && account?.licence?.years == 0) {
                DialogHelper.showAlert(
                    activity, getString(R.string.licence),
                    getString(R.string.no_pending_licence)
                )
                return
            }

            // SHOW SET LICENCE

            val intent = ScreenTimeManager.createProxyIntent(activity, 76)
            intent.putExtra(getString(R.string.key_account), account?.toBundle(activity))
            activity.startActivity(intent)

        } else if (v == restoreButton) {

            // PERMISSION: DENIED

            if (!PermissionManager.checker.isAllowed(activity, "purchases", "restore")) return

            // RESTORE PURCHASES

            restorePurchases()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // CHANGE ACCOUNT PLAN

        if (requestCode == selectRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            val selected = Product.fromBundle(activity, data.extras)
            // Picking the plan already in use makes no request. For example, if the current plan
            // id is 3 and 3 is selected, nothing happens.
            if (selected != null && selected.id != account?.plan?.id) {
                changePlan(selected)
            }
        }
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: EventMessage?) {
        // A null event is ignored.
        if (message == null) return

        // RELOAD ACCOUNT

        if (message.code == 400) {
            // The confirmation flag is reset so the next restore on a reloaded account warns
            // again. The reload then uses the inline progress ring.
            restoreWarningShown = false
            fetchAccountWithProgress()
        }
    }


    // CHANGE ACCOUNT PLAN

    private fun changePlan(product: Product) {

        // PERMISSION: DENIED

        if (!PermissionManager.checker.isAllowed(activity, "accounts", "plan")) {
            // Permission is checked again at result time, since the selector was opened earlier
            // and permissions may have been reloaded in the meantime.
            DialogHelper.showToast(activity, getString(R.string.no_permission))
            return
        }

        // CREATE API REQUEST

        val api: AccountApi = NetworkConfig.retrofit.create(AccountApi::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        // A product without an id is sent as -1.
        val call: Call<ResponseBody> = api.changePlan(headers, product.id ?: -1)

        val callback: ApiCallback<ResponseBody> = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(request: ApiRequest<ResponseBody>?, errorMessage: String) {
                hideLoading()
                DialogHelper.showMessage(activity, errorMessage)
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, result: ResponseBody?) {

                // ON SUCCESS -> SET ACCOUNT

                if (request?.response != null) {
                    // The account is read from the object under key_data in the response JSON. A
                    // missing object or an account that fails to parse falls through to onError
                    // below.
                    val dataJson = request.response?.optJSONObject(getString(R.string.key_data))
                    val data = Account.fromJson(activity, dataJson)
                    if (data != null) {
                        hideLoading()
                        // The order matters: the account is stored and persisted, then permissions
                        // are reloaded from it, so the isAllowed checks in updateViews reflect the
                        // new plan.
                        account = data
                        ScreenTimeManager.updateAccount(activity, data)
                        PermissionManager.checker.load(activity, data.permissions)

                        // SHOW ACCOUNT INFO UPDATED

                        DialogHelper.showAlert(
                            activity, getString(R.string.account_plan), request.message
                        ) {
                            // The event with code 402 and the view refresh happen inside the
                            // alert's callback, not straight after the request.
                            EventMessage.post(EventMessage(402))
                            updateViews()
                        }
                        return
                    }
                }

                // ON JSON ERROR

                onError(request, request?.message ?: getString(R.string.error_occurred))
            }
        }

        // START API REQUEST

        planChangeCall = ApiRequest<ResponseBody>(activity, call, callback)
        // The new request replaces the reference without cancelling an earlier plan change.
        planChangeCall?.execute()
    }


    // FETCH ACCOUNT DATA

    private fun fetchAccount() {

        // CREATE API REQUEST

        val api: AccountApi = NetworkConfig.retrofit.create(AccountApi::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        val call: Call<ResponseBody> = api.getAccount(headers)

        val callback: ApiCallback<ResponseBody> = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                // The request mode was fixed by showProgress before this call started.
                if (showProgress) {
                    progressBar?.visibility = View.VISIBLE
                } else {
                    showLoading()
                }
            }

            override fun onError(request: ApiRequest<ResponseBody>?, errorMessage: String) {
                // Both indicators are cleared whichever mode is active, so the error path never
                // leaves one showing.
                progressBar?.visibility = View.GONE
                hideLoading()
                // A toast suits a background reload; the silent initial load reports errors in a
                // message dialog instead.
                if (showProgress) {
                    DialogHelper.showToast(activity, errorMessage)
                } else {
                    DialogHelper.showMessage(activity, errorMessage)
                }
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, result: ResponseBody?) {

                // ON SUCCESS -> SET ACCOUNT

                if (request?.response != null) {
                    val dataJson = request.response?.optJSONObject(getString(R.string.key_data))
                    val data = Account.fromJson(activity, dataJson)
                    if (data != null) {
                        progressBar?.visibility = View.GONE
                        hideLoading()
                        account = data
                        ScreenTimeManager.updateAccount(activity, data)
                        // Unlike changePlan, this path does not reload permissions, so visibility
                        // is recalculated with the permissions already loaded.
                        updateViews()
                        return
                    }
                }

                // ON JSON ERROR

                onError(request, getString(R.string.error_occurred))
            }
        }

        // START API REQUEST (a fetch still running is cancelled, so only the latest updates the views)

        accountCall?.cancel()
        accountCall = ApiRequest<ResponseBody>(activity, call, callback)
        accountCall?.execute()
    }


    // SHOW/HIDE PROGRESS

    private fun fetchAccountWithProgress() {
        // The flag must be set before fetchAccount so the callbacks pick the progress-ring mode.
        showProgress = true
        fetchAccount()
    }

    private fun fetchAccountSilently() {
        showProgress = false
        fetchAccount()
    }


    // RESTORE FINISHED PURCHASES

    private fun restorePurchases() {

        // CONFIRM RESTORE FOR CURRENT ACCOUNT ONLY

        if (ScreenTimeManager.accounts.size > 1 && !restoreWarningShown) {
            restoreWarningShown = true
            // A missing account name is put into the warning text as an empty string.
            val warningMessage = String.format(getString(R.string.format_restore_warn), account?.name ?: "")
            DialogHelper.showConfirm(
                activity, getString(R.string.restore_purchases_tit),
                warningMessage
            ) { confirmed: Boolean -> if (confirmed) showRestorablePurchases() }
        }

        // SHOW RESTORABLE PURCHASES

        else {
            showRestorablePurchases()
        }
    }

    private fun showRestorablePurchases() {
        showLoading()
        // ShopManager does the restore and reports back through this callback; the loading overlay
        // shown just above is hidden on either outcome.
        ShopManager.restorePurchases(activity, object : PurchasesCallback {
            override fun onSuccess(purchases: List<StatefulPurchase>) {
                hideLoading()

                // ON SUCCESS -> SHOW RESTORED PURCHASES AND UPDATE ACCOUNT

                val summary = ShopManager.summarizePurchases(activity, purchases)
                DialogHelper.showAlert(
                    activity, getString(R.string.restore_purchases_tit),
                    if (purchases.size == 0) getString(R.string.no_purchases_found) else summary
                )
                // The account is always reloaded after a successful restore, with the inline
                // progress ring.
                fetchAccountWithProgress()
            }

            override fun onError(message: String?) {
                hideLoading()

                // ON ERROR -> SHOW PURCHASES ERROR

                DialogHelper.showAlert(
                    activity, getString(R.string.restore_error),
                    message ?: getString(R.string.error_occurred)
                )
            }
        })
    }


    //UPDATE SHOW/HIDE

    private fun updateViews() {
        // With no account, these texts are set to null and show as empty.
        accountText?.text = account?.name
        planText?.text = account?.plan?.title
        planDescText?.text = account?.plan?.description
        licenceDescText?.text = Account.describeLicence(
            activity, account, true
        )

        // TOGGLE MENU BUTTONS

        planButton?.visibility =
            if (PermissionManager.checker.isAllowed(activity, "accounts", "plan")) View.VISIBLE else View.GONE
        // The plan section follows the plan button's visibility, and falls back to VISIBLE if the
        // button view is missing.
        planLayout?.visibility = planButton?.visibility ?: View.VISIBLE

        // TOGGLE BY PERMISSIONS

        creditButton?.visibility =
            if (PermissionManager.checker.isAllowed(activity, "purchases", "credit")) View.VISIBLE else View.GONE
        licenceButton?.visibility =
            if (PermissionManager.checker.isAllowed(activity, "purchases", "licence")) View.VISIBLE else View.GONE
        storageButton?.visibility =
            if (PermissionManager.checker.isAllowed(activity, "purchases", "storage")) View.VISIBLE else View.GONE
        screensButton?.visibility =
            if (PermissionManager.checker.isAllowed(activity, "screens", "extend")) View.VISIBLE else View.GONE
        restoreButton?.visibility =
            if (PermissionManager.checker.isAllowed(activity, "purchases", "restore")) View.VISIBLE else View.GONE

        // ALWAYS HIDE CREDIT AND STORAGE

        creditButton?.visibility = View.GONE
        storageButton?.visibility = View.GONE

        // TOGGLE PURCHASES SECTION

        val hidePurchases = creditButton?.visibility == View.GONE &&
                licenceButton?.visibility == View.GONE &&
                storageButton?.visibility == View.GONE
        purchasesLayout?.visibility = if (hidePurchases) View.GONE else View.VISIBLE

        // TOGGLE ACTIONS SECTION

        val hideActions = screensButton?.visibility == View.GONE &&
                restoreButton?.visibility == View.GONE
        actionsLayout?.visibility = if (hideActions) View.GONE else View.VISIBLE
    }

    companion object {
        private val TAG = ViewerShop::class.java.simpleName
        /**
         * The request code matched in onActivityResult. It is a mutable companion value, so it is
         * shared by every instance of this class.
         */
        var selectRequestCode: Int = 101
    }
}
