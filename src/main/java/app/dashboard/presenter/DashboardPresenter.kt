/*
 * Loads the dashboard from the server and spreads the result into shared session state and user
 * preferences, reporting progress to the listener inherited from BasePresenter. loadPage wraps the
 * DashboardApi call, with auth headers from ScreenTimeManager, in an ApiRequest and keeps it in
 * request so cancelRequest and release can cancel it. The callback sets loading when the call
 * starts and clears it on failure or success. On success it parses the key_data object, stores it
 * in ScreenTimeManager.dashboardData, copies profile fields into UserPrefs and records
 * lastLoadTime. An EventBus event with code 400 triggers a fresh load.
 */
package app.dashboard.presenter

import android.content.Context
import app.ui.base.BasePresenter
import app.core.EventMessage
import app.core.NetworkConfig
import app.dashboard.adapter.DashboardAdapter
import app.dashboard.stats.DashboardApi
import app.dashboard.stats.DashboardData
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.util2.DateTime
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DashboardPresenter(context: Context)
    : BasePresenter<DashboardData, DashboardAdapter>() {
    var context: Context = context
    private var request: ApiRequest<ResponseBody>? = null

    /**
     * Each call overwrites request, so cancelRequest only reaches the most recently started
     * request.
     */
    override fun loadPage() {
        request = ApiRequest(context,
                NetworkConfig.retrofit.create(DashboardApi::class.java).fetchDashboard(ScreenTimeManager.buildAuthHeaders(context)),
                object : ApiCallback<ResponseBody> {
                    override fun onStart(request: ApiRequest<ResponseBody>?) {
                        loading = true
                        listener?.onLoadStarted()
                    }

                    override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                        loading = false
                        listener?.onLoadFailed(message)
                        loading = false
                    }

                    // The JSON comes from request.response. A missing response, or a parse that
                    // returns null, is passed to onError with the request's message or, failing
                    // that, the error_occurred string.
                    override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                        val json = request?.response
                        val result = if (json != null) DashboardData.parse(context, json.optJSONObject(context.getString(R.string.key_data))) else null
                        if (result != null) {
                            loading = false
                            ScreenTimeManager.dashboardData = result
                            val profile = result.profile
                            // Null profile fields are saved as empty strings, so earlier stored
                            // values are overwritten rather than kept.
                            if (profile != null) {
                                UserPrefs.setUserAvatar(context, profile.photo ?: "")
                                UserPrefs.setEmail(context, profile.email ?: "")
                                UserPrefs.setFullName(context, profile.fullName ?: "")
                            }
                            listener?.onLoadFinished(true)
                            // lastLoadTime is updated after the listener is told, so code inside
                            // onLoadFinished still sees the previous load time.
                            lastLoadTime = DateTime.now()
                            loading = false
                        } else {
                            onError(request, request?.message ?: context.getString(R.string.error_occurred))
                        }
                    }
                })
        request?.execute()
    }

    /**
     * loading is set here before loadPage, and onStart sets it again once the request begins.
     */
    fun reload() {
        loading = true
        loadPage()
    }

    /**
     * Does nothing when no request is held, because both steps are null-tolerant.
     */
    fun cancelRequest() {
        request?.cancel()
        request = null
    }

    /**
     * Only delivered while this object is registered with EventBus; it runs on the main thread,
     * and null events or codes other than 400 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        if (event == null) {
            return
        } else if (event.code == 400) {
            reload()
        }
    }

    /**
     * Base cleanup runs first, then any pending request is cancelled and dropped.
     */
    override fun release() {
        super.release()
        cancelRequest()
    }
}
