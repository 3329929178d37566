/*
 * Runs a licence purchase screen that loads the account, then the product list, and shows only the
 * products that fit the account's plan and the chosen billing cycle. onCreate reads an account
 * from the intent extras and builds the views. onResume then calls verifyPurchase, which chains
 * into fetchProducts, or calls fetchProducts directly. The fetched products pass through
 * ShopManager.queryProducts into products, and filterProducts rebuilds purchasableProducts from
 * them for the product list. Tapping a cycle re-filters locally, while tapping a product starts
 * ShopManager's purchase flow and, after the confirm dialog, reloads the account.
 */
package app.licence.controller

import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.api.AccountApi
import app.account.model.Account
import app.billing.plan.Plan
import app.billing.plan.PlanSummary
import app.billing.plan.PlanType
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ShopManager
import app.session.ScreenTimeManager
import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper
import app.viewer.adapters.CycleAdapter
import app.viewer.adapters.ProductAdapter
import app.ui.base.BaseController
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar
import licence.purchase.api.PurchaseApi
import okhttp3.ResponseBody

class LicencePurchaseController(activity: AppCompatActivity) : BaseController(activity),
    TitleBar.TitleBarListener,
    SeekBar.OnSeekBarChangeListener, ItemActionListener {

    private val handler = Handler()
    private var titleBar: TitleBar? = null

    private var accountText: TextView? = null
    private var availableText: TextView? = null

    private var cycleList: RecyclerView? = null
    private var cycleAdapter: CycleAdapter? = null

    private var productsLabel: TextView? = null
    private var productList: RecyclerView? = null
    private var productAdapter: ProductAdapter? = null

    private var licenceCall: ApiRequest<ResponseBody>? = null
    /**
     * Holds the most recent request; verifyPurchase and fetchProducts each overwrite it, so
     * onStart can cancel only the latest one.
     */
    private var currentCall: ApiRequest<ResponseBody>? = null

    /**
     * Null means no usable account is loaded; onResume, and the retry after a dismissed error
     * dialog, use this to decide whether to reload.
     */
    private var account: Account? = null
    private var period: PlanType =
        PlanType.Monthly
    /**
     * Filled in onCreate with exactly two entries, Monthly then Yearly, and handed to
     * CycleAdapter.
     */
    private var plans: MutableList<PlanSummary> = mutableListOf()
    /**
     * Cleared and refilled in place by filterProducts, never reassigned, so it stays the same
     * instance that was passed to ProductAdapter in onCreate.
     */
    private var purchasableProducts: MutableList<Plan> = mutableListOf()
    /**
     * Every product from the last fetch, before the plan, SKU and cycle filters are applied.
     */
    private var products: MutableList<Plan> = mutableListOf()

    /**
     * Cancelling here means a request left over from before the screen stopped cannot deliver
     * results into a restarted screen.
     */
    override fun onStart() {
        super.onStart()
        currentCall?.cancel()
        currentCall = null
        licenceCall?.cancel()
        licenceCall = null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * If the intent supplied a valid account, the first resume finds purchasableProducts empty and
     * goes straight to fetchProducts(false); later resumes with products already shown make no
     * request.
     */
    override fun onResume() {
        super.onResume()
        if (account == null) {
            verifyPurchase(false)
        } else if (purchasableProducts.isEmpty()) {
            fetchProducts(false)
        }
    }

    /**
     * With refresh false the loading overlay appears at start and is not hidden on success,
     * because fetchProducts(true) takes over without showing it again and its ShopManager
     * callbacks hide it. One overlay therefore spans both requests.
     */
    private fun verifyPurchase(refresh: Boolean) {
        val api = NetworkConfig.retrofit.create(AccountApi::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.getAccount(headers)
        val callback = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                if (!refresh) {
                    showLoading()
                }
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                val json = request?.response
                if (json != null) {
                    // Parses the object stored under the data key of the JSON response.
                    val value2 =
                        Account.fromJson(activity, json.optJSONObject(getStringSafe(R.string.key_data)))
                    if (value2 != null) {
                        this@LicencePurchaseController.account = value2
                        updateLabels()
                        fetchProducts(true)
                        return
                    }
                }
                // Reached when the response is missing or the account cannot be parsed, so both
                // cases show the generic error.
                onError(request, getStringSafe(R.string.error_occurred))
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                // When the dialog is dismissed, the load is retried while no account is held, so
                // the screen keeps asking until a load succeeds or the user leaves.
                DialogHelper.showMessage(activity, message) {
                    if (this@LicencePurchaseController.account == null) {
                        verifyPurchase(false)
                    }
                }
            }
        }
        currentCall = ApiRequest(activity, call, callback)
        currentCall?.execute()
    }

    private fun fetchProducts(refresh: Boolean) {
        val api = NetworkConfig.retrofit.create(PurchaseApi::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        // The licence key resource is sent as the type query parameter of the product list
        // request.
        val mode = getStringSafe(R.string.key_licence)
        val call = api.listProducts(headers, mode)
        val callback = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                if (!refresh) {
                    showLoading()
                }
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                val json = request?.response
                if (json != null) {
                    val value2 = Plan.parseList(
                        activity,
                        json.optJSONArray(getStringSafe(R.string.key_data))
                    )
                    if (value2 != null) {
                        // Emptied before the ShopManager query, so the list is refilled only by
                        // one of the two callbacks below.
                        products.clear()
                        ShopManager.queryProducts(activity, value2,
                            object : ShopManager.ProductsCallback {
                                // The parameter shadows the field of the same name, which is why
                                // the field is reached through the qualified this.
                                override fun onSuccess(products: List<Plan>) {
                                    hideLoading()
                                    this@LicencePurchaseController.products.addAll(products)
                                    filterProducts()
                                }

                                override fun onError(message: String?) {
                                    hideLoading()
                                    // On a query failure the products parsed from the server are
                                    // shown as they are, and a price error message follows.
                                    products.addAll(value2)
                                    filterProducts()
                                    val msg = message ?: getStringSafe(R.string.error_fetch_product_price)
                                    DialogHelper.showMessage(activity, msg)
                                }
                            })
                        return
                    }
                }
                // Reached when the body is missing or Plan.parseList returns null.
                onError(request, getStringSafe(R.string.error_occurred))
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }
        }
        currentCall = ApiRequest(activity, call, callback)
        currentCall?.execute()
    }

    /**
     * Refuses products without a SKU before showing the loading overlay, so no purchase flow
     * starts for them.
     */
    private fun startPurchase(value: Plan) {
        val sku = value.sku
        if (sku == null || sku.isEmpty()) {
            DialogHelper.showMessage(
                activity,
                getStringSafe(R.string.error_invalid_product)
            )
            return
        }
        showLoading()
        ShopManager.launchPurchaseFlow(activity, sku,
            object : ShopManager.PurchasesCallback {
                override fun onSuccess(purchases: List<ShopManager.StatefulPurchase>) {
                    hideLoading()
                    val summary = ShopManager.summarizePurchases(activity, purchases)
                    val title = getStringSafe(R.string.purchase)
                    // Confirming reloads the account with refresh true, so the overlay stays
                    // hidden; the updated account then drives a new product fetch and filter.
                    DialogHelper.showConfirm(activity, title, summary) {
                        verifyPurchase(true)
                    }
                }

                override fun onError(message: String?) {
                    hideLoading()
                    // A null message closes the flow with no dialog.
                    if (message != null) {
                        val title = getStringSafe(R.string.purchase_error)
                        DialogHelper.showAlert(activity, title, message)
                    }
                }
            })
    }

    private fun updateLabels() {
        // Shows an empty name when no account is loaded.
        accountText?.text = account?.name ?: ""
        availableText?.text = Account.describeLicence(activity, account)
        cycleAdapter?.update()
    }

    // Keeps the products of the account's plan that have a SKU and match the selected billing cycle
    private fun filterProducts() {
        this.purchasableProducts.clear()

        for (value in products) {
            // When the account or its plan is null, this compares against null, so only products
            // whose planId is also null can pass.
            if (value.planId != account?.plan?.id) {
                continue
            }
            val sku = value.sku
            if (sku == null || sku.isEmpty()) {
                continue
            }
            val selected = this.period
            // The cycle string is matched against the key resource for the selected period; a
            // product whose cycle matches neither key is never listed.
            if (selected == PlanType.Monthly) {
                if (value.cycle == getStringSafe(R.string.key_monthly)) {
                    this.purchasableProducts.add(value)
                }
            } else if (selected == PlanType.Yearly) {
                if (value.cycle == getStringSafe(R.string.key_yearly)) {
                    this.purchasableProducts.add(value)
                }
            }
        }

        productAdapter?.update()
            // The heading is hidden whenever the filter leaves nothing to buy.
            productsLabel?.setVisibility(
                if (purchasableProducts.isEmpty()) View.GONE else View.VISIBLE
            )
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The account arrives as a Bundle extra and is converted by Account.fromBundle.
        val account = activity.intent.getBundleExtra(getStringSafe(R.string.key_account))
        this.account = Account.fromBundle(activity, account)
        // An account without a hash is treated as missing
        if (this.account?.hash == null) {
            this.account = null
        }
        activity.setContentView(R.layout.controller_licence_purchase)
        activity.findViewById<LinearLayout>(R.id.layoutMain)
        this.titleBar = (activity.findViewById(R.id.titleBar) as TitleBar?)?.apply {
            setTitle(getStringSafe(R.string.purchase_licence))
            setOnButtonListener(this@LicencePurchaseController)
        }

        accountText = activity.findViewById<TextView>(R.id.textAccount)
        availableText = activity.findViewById<TextView>(R.id.textAvailable)

        period = PlanType.Monthly
        plans.clear()
        // The selected flag is derived from period, so Monthly starts selected and Yearly does
        // not.
        plans.add(
            PlanSummary(
                PlanType.Monthly,
                getStringSafe(R.string.monthly),
                period == PlanType.Monthly
            )
        )
        plans.add(
            PlanSummary(
                PlanType.Yearly, getStringSafe(R.string.yearly),
                period == PlanType.Yearly
            )
        )

        cycleAdapter = CycleAdapter(activity, plans, this)
        cycleList = activity.findViewById<RecyclerView>(R.id.cycleList)?.apply {
            itemAnimator = DefaultItemAnimator()
            // Two columns, so both cycle options sit side by side in one row.
            layoutManager = GridLayoutManager(activity, 2)
            adapter = cycleAdapter
            setHasFixedSize(true)
        }

        productAdapter = ProductAdapter(activity, purchasableProducts, this)
        productsLabel = activity.findViewById<TextView?>(R.id.textProducts)
        productList = activity.findViewById<RecyclerView?>(R.id.productList)?.apply {
            itemAnimator = DefaultItemAnimator()
            layoutManager = LinearLayoutManager(activity)
            adapter = productAdapter
            setHasFixedSize(true)
        }
        period = PlanType.Monthly
        updateLabels()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) = true

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        // Clicks are routed by comparing the adapter with the two held adapters.
        if (adapter == cycleAdapter) {
            val item = cycleAdapter?.getItem(position)
            if (item != null) {
                // Changing the cycle only re-filters the products already fetched; no network
                // request is made.
                period = item.type
                cycleAdapter?.toggleItem(item)
                filterProducts()
            }
        } else if (adapter == productAdapter) {
            val item = productAdapter?.getItem(position)
            if (item != null) {
                startPurchase(item)
            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        updateLabels()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onLeftClick() {
        close()
    }

    override fun onOptionClick() {

    }

    /**
     * The right title button reloads the account with the overlay shown, which in turn re-fetches
     * and re-filters the products.
     */
    override fun onRightClick() {
        verifyPurchase(false)
    }

    companion object {
        private val TAG = LicencePurchaseController::class.java.simpleName
    }
}
