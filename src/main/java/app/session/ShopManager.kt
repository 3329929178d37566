/*
 * Wraps the Play Billing client for one-time (INAPP) products: it loads store prices into plans,
 * launches a purchase and restores owned purchases. Every operation goes through runWithClient,
 * which reuses one shared connected client or connects a new one first. Purchases from a launched
 * flow or from a restore go through the same chain in processPurchases: acknowledge, verify with
 * the backend, then consume. Each purchase is tagged with the last step that succeeded. The
 * companion fields are shared state: launchPurchaseFlow sets listener, and onPurchasesUpdated
 * reads it and then clears it.
 */
package app.session

import android.app.Activity
import android.content.Context
import app.billing.plan.Plan
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import cloud.calderio.manager.android.R
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import licence.purchase.api.PurchaseApi
import okhttp3.ResponseBody

class ShopManager {
    companion object {
        protected val TAG = ShopManager::class.java.simpleName
        /**
         * Shared client, stored only after a setup that returned OK; runWithClient reads it
         * together with connected.
         */
        var billingClient: BillingClient? = null
        /**
         * True only between a setup that returned OK and a disconnect; while false, the next
         * runWithClient builds and connects a fresh client.
         */
        var connected = false
        /**
         * Target for the next purchase update; launchPurchaseFlow sets it only when the flow
         * launches with OK, and it is cleared after each update so one result reaches one caller.
         */
        var listener: PurchasesCallback? = null

        /**
         * Hands callback a ready client, either the cached one when both flags agree or a new one
         * after an asynchronous connect, so onReady may run now or later and callers must not rely
         * on either.
         */
        fun runWithClient(context: Context, callback: ClientCallback) {
            if (connected && billingClient != null) {
                callback.onReady(billingClient!!)
            } else {
                startBillingClient(context, callback)
            }
        }

        /**
         * Builds a client with pending purchases enabled and a purchase-update listener, then
         * connects it; the shared fields are written only from the setup and disconnect results,
         * so a failed connect leaves connected false.
         */
        private fun startBillingClient(context: Context, callback: ClientCallback) {
            val clientBuilder = BillingClient.newBuilder(context)
            // Enabling pending purchases lets the library deliver PENDING purchases, which
            // processPurchases records as STARTED.
            clientBuilder.enablePendingPurchases()
            clientBuilder.setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    result: BillingResult,
                    purchases: MutableList<Purchase>?
                ) {
                    // OK with a null list still reports success with an empty list; OK with
                    // purchases runs them through processPurchases, which gets the current
                    // listener before the field is cleared below, so that chain still reports to
                    // it.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        val files = mutableListOf<StatefulPurchase>()
                        if (purchases != null) {
                            processPurchases(context, purchases, files, listener)
                        } else {
                            listener?.onSuccess(files)
                        }
                    } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // A null message marks a cancel, so callers can skip showing an error.
                        listener?.onError(null)
                    } else {
                        listener?.onError(buildErrorMessage(context, result))
                    }
                    // Cleared after every update, whatever the outcome, so a later update without
                    // a new launch reaches no caller.
                    listener = null
                }
            })

            // start async connection
            val client = clientBuilder.build()
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // Marking disconnected makes the next runWithClient reconnect instead of
                    // reusing this client.
                    connected = false
                    callback.onError(context.getString(R.string.error_billing_disconnected))
                }

                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Cached only on OK, so runWithClient never reuses a client whose setup
                        // failed.
                        billingClient = client
                        connected = true
                        callback.onReady(client)
                    } else {
                        connected = false
                        callback.onError(buildErrorMessage(context, result))
                    }
                }
            })
        }

        /**
         * Maps a response code to a localized message; OK yields an empty string and any code not
         * listed falls back to the library's debug message, so the result can be empty.
         */
        private fun buildErrorMessage(context: Context, result: BillingResult): String {
            return when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    ""
                }
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                    context.getString(R.string.error_shop_service_timeout)
                }
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    context.getString(R.string.error_shop_feature_not_supported)
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    context.getString(R.string.error_shop_service_disconnected)
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    context.getString(R.string.error_shop_user_cancelled)
                }
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    context.getString(R.string.error_shop_service_unavailable)
                }
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    context.getString(R.string.error_shop_billing_unavailable)
                }
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                    context.getString(R.string.error_shop_item_unavailable)
                }
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                    context.getString(R.string.error_shop_developer_error)
                }
                BillingClient.BillingResponseCode.ERROR -> {
                    context.getString(R.string.error_occurred)
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    context.getString(R.string.error_shop_item_already_owned)
                }
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    context.getString(R.string.error_shop_item_not_owned)
                } else -> result.debugMessage
            }
        }

        /**
         * Fills price and currency into the plans the store knows and returns only those; plans
         * with a null or empty sku, or with no matching store entry, are left out and keep their
         * old price.
         */
        fun queryProducts(activity: Activity, products: List<Plan>, callback: ProductsCallback?) {
            runWithClient(activity, object : ClientCallback {
                override fun onReady(client: BillingClient) {
                    // build sku list
                    val skus = mutableListOf<String>()
                    // SKUs are lowercased before sending, and the reply is matched against each
                    // plan's lowercased sku.
                    for (plan in products) {
                        val sku = plan.sku
                        if (sku != null && sku.length > 0 && !skus.contains(sku)) {
                            skus.add(sku.toLowerCase())
                        }
                    }

                    // ask store about each product
                    val params = SkuDetailsParams.newBuilder()
                    // Only INAPP products are queried, so a sku of another product type gets no
                    // details back.
                    params.setSkusList(skus).setType(BillingClient.SkuType.INAPP)
                    client.querySkuDetailsAsync(
                        params.build(),
                        object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(
                                result: BillingResult,
                                details: MutableList<SkuDetails>?
                            ) {
                                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                    val plans = mutableListOf<Plan>()
                                    // Every plan whose sku matches a detail is priced and added,
                                    // so two plans sharing a sku both come back; a null detail
                                    // list gives an empty success.
                                    if (details != null) for (d in details) {
                                        for (p in products) {
                                            val id = p.sku?.toLowerCase()
                                            if (id == d.sku) {
                                                // Store prices come in micros: 1990000 micros
                                                // becomes 1.99.
                                                p.price = d.priceAmountMicros.toDouble() / 1000000.0
                                                p.currency = d.priceCurrencyCode
                                                plans.add(p)
                                            }
                                        }
                                    }
                                    callback?.onSuccess(plans)
                                } else {
                                    callback?.onError(buildErrorMessage(activity, result))
                                }
                            }
                        })
                }

                override fun onError(message: String?) {
                    callback?.onError(message)
                }
            })
        }

        /**
         * Acknowledges one purchase by its token; a store error is mapped to a message, while a
         * connection error is passed on unchanged.
         */
        private fun acknowledgePurchase(context: Context, purchase: Purchase, callback: AcknowledgeCallback?) {
            runWithClient(context, object : ClientCallback {
                override fun onReady(client: BillingClient) {
                    // build params to ack purchase with
                    val ackParams = AcknowledgePurchaseParams.newBuilder()
                    ackParams.setPurchaseToken(purchase.purchaseToken)

                    // ack purchase with api
                    client.acknowledgePurchase(
                        ackParams.build(),
                        object : AcknowledgePurchaseResponseListener {
                            override fun onAcknowledgePurchaseResponse(result: BillingResult) {
                                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                    callback?.onSuccess()
                                } else {
                                    callback?.onError(buildErrorMessage(context, result))
                                }
                            }})
                }

                override fun onError(message: String?) {
                    callback?.onError(message)
                }
            })
        }

        /**
         * Consumes a purchase by token, which in the billing library lets a one-time product be
         * bought again; errors are mapped the same way as for acknowledge.
         */
        private fun consumePurchase(context: Context, purchaseToken: String, callback: ConsumeCallback?) {
            runWithClient(context, object : ClientCallback {
                override fun onReady(client: BillingClient) {
                    // build params to consume purchase with
                    val params = ConsumeParams.newBuilder()
                    params.setPurchaseToken(purchaseToken)

                    // consume purchase with api
                    client.consumeAsync(params.build(),
                        object : ConsumeResponseListener {
                            override fun onConsumeResponse(result: BillingResult, s: String) {
                                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                    callback?.onSuccess()
                                } else {
                                    callback?.onError(buildErrorMessage(context, result))
                                }
                            }
                        })
                }

                override fun onError(message: String?) {
                    callback?.onError(message)
                }
            })
        }

        /**
         * Queries owned INAPP purchases synchronously once connected and runs them through
         * processPurchases; a null or empty list ends at once with an empty success.
         */
        fun restorePurchases(context: Context, callback: PurchasesCallback?) {
            runWithClient(context, object : ClientCallback {
                override fun onReady(client: BillingClient) {
                    val result = client.queryPurchases(BillingClient.SkuType.INAPP)
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        val purchases = result.purchasesList
                            ?: mutableListOf()
                        val events = mutableListOf<StatefulPurchase>()
                        processPurchases(context, purchases, events, callback)
                    } else {
                        callback?.onError(buildErrorMessage(context, result.billingResult))
                    }
                }

                override fun onError(message: String?) {
                    callback?.onError(message)
                }
            })
        }

        /**
         * Handles purchases one at a time from the end of the list, removing each one and
         * recursing from the async callback of its last step, so steps never overlap and results
         * come out in reverse list order. The list passed in is emptied. PENDING gives STARTED, a
         * failed acknowledge PURCHASED, a failed verify ACKNOWLEDGED, a failed consume VERIFIED,
         * full success CONSUMED, and any other store state UNKNOWN.
         */
        private fun processPurchases(context: Context, purchases: MutableList<Purchase>, results: MutableList<StatefulPurchase>, callback: PurchasesCallback?) {
            // check exit case
            if (purchases.size == 0) {
                callback?.onSuccess(results)
                return
            }

            // process next
            val purchase = purchases.last()
            // Verify, then consume; a consume error still records VERIFIED and carries on, so one
            // failing purchase never stops the rest.
            val onVerify = { p : Purchase ->
                verifyPurchase(context, p, object : VerifyCallback {
                    override fun onSuccess() {
                        consumePurchase(context, purchase.purchaseToken, object : ConsumeCallback {
                            override fun onSuccess() {
                                results.add(StatefulPurchase(PurchaseState.CONSUMED, purchase))
                                purchases.remove(purchase)
                                processPurchases(context, purchases, results, callback)
                            }

                            override fun onError(message: String?) {
                                results.add(StatefulPurchase(PurchaseState.VERIFIED, purchase))
                                purchases.remove(purchase)
                                processPurchases(context, purchases, results, callback)
                            }
                        })
                    }

                    override fun onError(message: String?) {
                        results.add(StatefulPurchase(PurchaseState.ACKNOWLEDGED, purchase))
                        purchases.remove(purchase)
                        processPurchases(context, purchases, results, callback)
                    }
                })
            }
            // Only PURCHASED purchases go through acknowledge, verify and consume.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Already acknowledged purchases skip straight to backend verification.
                if (purchase.isAcknowledged) {
                    onVerify(purchase)
                } else {
                    acknowledgePurchase(context, purchase, object :
                        AcknowledgeCallback {
                        override fun onSuccess() {
                            onVerify(purchase)
                        }

                        override fun onError(message: String?) {
                            results.add(StatefulPurchase(PurchaseState.PURCHASED, purchase))
                            purchases.remove(purchase)
                            processPurchases(context, purchases, results, callback)
                        }
                    })
                }
            } else
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                // Pending purchases are only recorded here; they are neither acknowledged nor
                // consumed.
                results.add(StatefulPurchase(PurchaseState.STARTED, purchase))
                purchases.remove(purchase)
                processPurchases(context, purchases, results, callback)
            } else {
                results.add(StatefulPurchase(PurchaseState.UNKNOWN, purchase))
                purchases.remove(purchase)
                processPurchases(context, purchases, results, callback)
            }
        }

        /**
         * Looks up the single sku and opens the store's purchase screen; unless the launch itself
         * fails, the outcome arrives later through the purchase-update listener, not from this
         * method.
         */
        fun launchPurchaseFlow(activity: Activity, sku: String, callback: PurchasesCallback) {
            // Cleared first so an update that arrives before this launch succeeds doesn't reach an
            // earlier caller.
            listener = null
            runWithClient(activity, object : ClientCallback {
                override fun onReady(client: BillingClient) {
                    // build sku list
                    val skus = mutableListOf<String>()
                    skus.add(sku)

                    // ask store about each product
                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(skus).setType(BillingClient.SkuType.INAPP)
                    client.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(
                            result: BillingResult,
                            skuDetailsList: MutableList<SkuDetails>?) {

                            // .. configure and assign listener target
                            if (skuDetailsList != null && skuDetailsList.size > 0) {
                                // Only the first returned detail is used; an empty or null reply
                                // is reported as product not available.
                                val flowBuilder = BillingFlowParams.newBuilder()
                                flowBuilder.setSkuDetails(skuDetailsList[0])

                                // NOTE: set any *obfuscated* account and profile hash ids
                                flowBuilder.setObfuscatedAccountId(
                                    ScreenTimeManager.currentAccount?.hash ?: "")
                                // The account and profile hashes travel with the purchase and come
                                // back in its account identifiers, which verifyPurchase sends to
                                // the backend; a missing hash is sent as an empty string.
                                flowBuilder.setObfuscatedProfileId(
                                    ScreenTimeManager.session?.hash ?: "")

                                // launch billing flow
                                val result = client.launchBillingFlow(activity, flowBuilder.build())
                                // Only a successful launch sets listener, so the later update
                                // reports to this callback; a cancel reports null, the same as in
                                // the update listener.
                                when (result.responseCode) {
                                    BillingClient.BillingResponseCode.OK -> listener = callback
                                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                                        callback.onError(null)
                                    } else -> callback.onError(buildErrorMessage(activity, result)) }

                            } else {
                                callback.onError(activity.getString(R.string.error_product_not_available))
                            }
                        }
                    })
                }

                override fun onError(message: String?) {
                    callback.onError(message)
                }
            })
        }

        /**
         * Sends the purchase details with auth headers to the backend through Retrofit and
         * ApiRequest; success needs a non-null response on the request, otherwise the request's
         * message or a generic error goes to callback.
         */
        private fun verifyPurchase(context: Context, purchase: Purchase, callback: VerifyCallback?) {
            val api = NetworkConfig.retrofit.create(PurchaseApi::class.java)
            // purchaseTime is in milliseconds and is sent in whole seconds, e.g. 12345678 becomes
            // 12345; missing account identifiers are sent as empty strings.
            val call = api.verifyPurchase(
                ScreenTimeManager.buildAuthHeaders(context),
                purchase.accountIdentifiers?.obfuscatedAccountId ?: "",
                purchase.accountIdentifiers?.obfuscatedProfileId ?: "",
                context.packageName,
                purchase.sku,
                purchase.orderId,
                purchase.purchaseToken,
                purchase.purchaseTime / 1000)

            // schedule request
            val request = ApiRequest(context, call, object : ApiCallback<ResponseBody> {
                override fun onStart(request: ApiRequest<ResponseBody>?) {
                    // no use
                }
                override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                    if (request?.response != null) {
                        callback?.onSuccess()
                    } else {
                        // Routes to the local onError so a missing response takes the same path as
                        // a failed request.
                        onError(request, request?.message ?: context.getString(R.string.error_occurred))
                    }
                }
                override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                    callback?.onError(message)
                }
            })
            request.execute()
        }

        /**
         * Counts results per state and builds one lowercased line for each state with a nonzero
         * count, joined by newlines; UNKNOWN entries are not counted, and an empty list gives an
         * empty string. Example: one STARTED and two CONSUMED give the pending line with 1 and the
         * singular word, then the completed line with 2 and the plural word.
         */
        fun summarizePurchases(context: Context, list: List<StatefulPurchase>) : String {
            var notStarted = 0
            var notPurchased = 0
            var notAcknowledged = 0
            var notVerified = 0
            var completed = 0
            for (i in list) {
                // Each counter feeds one format string below: STARTED the pending text, PURCHASED
                // unacknowledged, ACKNOWLEDGED unverified, VERIFIED uncompleted and CONSUMED
                // completed.
                notStarted += if (i.state == PurchaseState.STARTED) 1 else 0
                notPurchased += if (i.state == PurchaseState.PURCHASED) 1 else 0
                notAcknowledged += if (i.state == PurchaseState.ACKNOWLEDGED) 1 else 0
                notVerified += if (i.state == PurchaseState.VERIFIED) 1 else 0
                completed += if (i.state == PurchaseState.CONSUMED) 1 else 0
            }

            val messages = mutableListOf<String>()
            // The plural word is chosen for any count other than one, and the whole formatted
            // line, word included, is lowercased.
            if (notStarted > 0) {
                messages.add(String.format(
                    context.getString(R.string.format_shop_pending), notStarted,
                    context.getString(if (notStarted != 1) R.string.purchases else R.string.purchase))
                    .toLowerCase())
            }
            if (notPurchased > 0) {
                messages.add(String.format(
                    context.getString(R.string.format_shop_unacknowledged), notPurchased,
                    context.getString(if (notPurchased != 1) R.string.purchases else R.string.purchase))
                    .toLowerCase())
            }
            if (notAcknowledged > 0) {
                messages.add(String.format(
                    context.getString(R.string.format_shop_unverified), notAcknowledged,
                    context.getString(if (notAcknowledged != 1) R.string.purchases else R.string.purchase))
                    .toLowerCase())
            }
            if (notVerified > 0) {
                messages.add(String.format(
                    context.getString(R.string.format_shop_uncompleted), notVerified,
                    context.getString(if (notVerified != 1) R.string.purchases else R.string.purchase))
                    .toLowerCase())
            }
            if (completed > 0) {
                messages.add(String.format(
                    context.getString(R.string.format_shop_completed), completed,
                    context.getString(if (completed != 1) R.string.purchases else R.string.purchase))
                    .toLowerCase())
            }
            return messages.joinToString("\n")
        }
    }

    /**
     * Receives a connected client, or a connection error message.
     */
    interface ClientCallback {
        fun onReady(client: BillingClient)
        fun onError(message: String?)
    }

    interface ConsumeCallback {
        fun onSuccess()
        fun onError(message: String?)
    }

    interface AcknowledgeCallback {
        fun onSuccess()
        fun onError(message: String?)
    }

    interface VerifyCallback {
        fun onSuccess()
        fun onError(message: String?)
    }

    /**
     * Here onError gets null only for a user cancel; onSuccess carries one tagged entry for each
     * processed purchase.
     */
    interface PurchasesCallback {
        fun onSuccess(purchases: List<StatefulPurchase>)
        fun onError(message: String?)
    }

    /**
     * Receives only the plans the store returned details for.
     */
    interface ProductsCallback {
        fun onSuccess(products: List<Plan>)
        fun onError(message: String?)
    }

    /**
     * States in order of progress; each purchase keeps the last step it reached.
     */
    enum class PurchaseState { UNKNOWN, STARTED, PURCHASED, ACKNOWLEDGED, VERIFIED, CONSUMED }

    /**
     * Pairs a store purchase with the state that processPurchases reached for it.
     */
    class StatefulPurchase(val state: PurchaseState, val purchase: Purchase) {}
}
