/*
 * Loads the plugin catalog page by page and keeps it in step with events for the list screen. It
 * drives inherited state (cursor, activeItems, loading, endReached, listener, adapter): refresh
 * empties the cursor, loadPage calls list or loadMore depending on whether the cursor is empty,
 * and the success callback stores the rows and the next cursor. EventBus messages add, prepend,
 * update or remove single plugins matched by hash, and each change is reported either to the
 * adapter or to the listener. The companion builds one plugin's context menu from its state and
 * the user's permissions.
 */
package modules.plugins.presenter

import android.content.Context
import app.ui.base.AccountUserAction
import app.ui.base.BasePresenter
import app.ui.base.ContentMenuItem
import app.catalog.model.AppInfo
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.Pagination
import app.permission.PermissionManager
import app.session.ScreenTimeManager
import app.util2.DateTime
import cloud.calderio.manager.android.R
import modules.plugins.adapter.PluginAdapter
import modules.plugins.api.PluginApi
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

class PluginPresenter(var context: Context) : BasePresenter<AppInfo, PluginAdapter>() {
    /**
     * The request started last by loadPage, kept so cancelRequest can cancel it.
     */
    private var currentCall: ApiRequest<ResponseBody>? = null

    companion object {
        /**
         * A pending plugin only ever offers Delete. Otherwise an installed one gets screen,
         * playlist, schedule, settings and uninstall entries, each behind its permission, an
         * uninstalled one gets Install, and both then get Edit and Delete. The order of the add
         * calls is the menu order.
         */
        fun buildMenuItems(context: Context, plugin: AppInfo): List<ContentMenuItem> {
            val menuItems: ArrayList<ContentMenuItem> = arrayListOf()
            // Comparing with true treats a null flag as false.
            if(true == plugin.pending) {
                if(true == plugin.owned || PermissionManager.checker.isAllowed(context, "plugins", "delete")) {
                    menuItems.add(ContentMenuItem(AccountUserAction.PluginDelete, context.getString(R.string.delete)))
                }
            } else {
                if(true == plugin.installed) {
                    if(PermissionManager.checker.isAllowed(context, "screens", "mode")) {
                        menuItems.add(ContentMenuItem(AccountUserAction.ScreenSet, context.getString(R.string.set_on_screen)))
                    }
                    // Adding to a playlist also needs the actions add permission; the schedule
                    // entry below has the same extra check.
                    if(PermissionManager.checker.isAllowed(context, "playlists", "edit") && PermissionManager.checker.isAllowed(context, "actions", "add")) {
                        menuItems.add(ContentMenuItem(AccountUserAction.PlaylistAddTo, context.getString(R.string.add_to_playlist)))
                    }
                    if(PermissionManager.checker.isAllowed(context, "schedules", "edit") && PermissionManager.checker.isAllowed(context, "actions", "add")) {
                        menuItems.add(ContentMenuItem(AccountUserAction.ScheduleAddTo, context.getString(R.string.add_to_schedule)))
                    }
                    if(PermissionManager.checker.isAllowed(context, "plugins", "get")) {
                        menuItems.add(ContentMenuItem(AccountUserAction.PluginSettings, context.getString(R.string.settings)))
                    }
                    if(PermissionManager.checker.isAllowed(context, "plugins", "uninstall")) {
                        menuItems.add(ContentMenuItem(AccountUserAction.PluginUninstall, context.getString(R.string.uninstall)))
                    }
                } else {
                    if(PermissionManager.checker.isAllowed(context, "plugins", "install")) {
                        menuItems.add(ContentMenuItem(AccountUserAction.PluginInstall, context.getString(R.string.install)))
                    }
                }
                // Owning the plugin is enough for Edit and Delete, without the matching
                // permission.
                if(true == plugin.owned || PermissionManager.checker.isAllowed(context, "plugins", "edit")) {
                    menuItems.add(ContentMenuItem(AccountUserAction.PluginEdit, context.getString(R.string.edit)))
                }
                if(true == plugin.owned || PermissionManager.checker.isAllowed(context, "plugins", "delete")) {
                    menuItems.add(ContentMenuItem(AccountUserAction.PluginDelete, context.getString(R.string.delete)))
                }
            }
            return menuItems
        }
    }

    /**
     * Restarts from the first page.
     */
    fun reload() {
        refresh()
    }

    fun refresh() {
        // An empty cursor is what makes loadPage request the first page and clear the list on
        // success; a page still loading is cancelled, else its answer would be taken for the first.
        cancelRequest()
        cursor = ""
        loadPage()
    }

    /**
     * Does nothing harmful when no request is running; the reference is dropped either way.
     */
    fun cancelRequest() {
        currentCall?.cancel()
        currentCall = null
    }

    override fun loadPage() {
        val callback = object : ApiCallback<ResponseBody>{
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                loading = true
                this@PluginPresenter.listener?.onLoadStarted()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                // Reads the JSON already parsed on the request, not the response argument.
                val json = request?.response
                if(null != json) {
                    val contentJson = json.optJSONArray(context.getString(R.string.key_data))
                    val contentList = AppInfo.listFromJson(context, contentJson)
                    val metaJson = json.optJSONObject(context.getString(R.string.key_meta))
                    val meta = Pagination.parse(context, metaJson)
                    // A missing meta object or next value gives an empty cursor, which marks the
                    // end of the list.
                    val nextCursor: String = meta?.next ?: ""
                    // The cursor still holds the value this request used, so empty means a first
                    // page. The old rows are cleared only now, after success, so a failed refresh
                    // leaves the list as it was.
                    if(cursor.isEmpty()) {
                        activeItems.clear()
                    }
                    if(null != contentList) {
                        activeItems.addAll(contentList)
                    }
                    this@PluginPresenter.endReached = nextCursor.isEmpty()
                    // True only for a non-empty first page: a first page of 20 gives true, an
                    // empty first page or any later page gives false.
                    this@PluginPresenter.listener?.onLoadFinished(cursor.isEmpty() && activeItems.size > 0)
                    // Updated after the listener call so the checks above still see the request's
                    // own cursor.
                    cursor = nextCursor
                    lastLoadTime = DateTime.now()
                    loading = false
                } else {
                    // A response with no parsed JSON is handled as an error, using the request's
                    // message or a generic one.
                    onError(request, request?.message ?: context.getString(R.string.error_occurred))
                }
            }

            // The cursor is left unchanged, so the next loadPage asks for the same page again.
            override fun onError(request: ApiRequest<ResponseBody>?, error: String) {
                this@PluginPresenter.listener?.onLoadFailed(error)
                loading = false
            }

        }
        // no cursor means the first page, otherwise continue from the cursor
        if (cursor.isEmpty()) {
            val api = NetworkConfig.retrofit.create(PluginApi::class.java)
            // The presenter's subtitle is sent as the type filter; sort and order are null and so
            // are not sent.
            val call = api.list(ScreenTimeManager.buildAuthHeaders(context), pageSize, searchText, subtitle, null, null)
             currentCall = ApiRequest(context, call, callback)
            currentCall?.execute()
        } else {
            val api = NetworkConfig.retrofit.create(PluginApi::class.java)
            val call = api.loadMore(ScreenTimeManager.buildAuthHeaders(context), cursor)
            currentCall = ApiRequest(context, call, callback)
            currentCall?.execute()
        }
    }

    /**
     * Appends the plugin. Going from empty to one row is reported as a finished load (or a full
     * data change when there is no listener); otherwise only the new slot is notified, e.g. with 3
     * rows the insert is at 3.
     */
    fun addItem(plugin: AppInfo) {
        val lastSize = activeItems.size
        activeItems.add(plugin)
        if(0 == lastSize) {
            if(null == listener) {
                adapter?.notifyDataSetChanged()
            } else {
                this.listener?.onLoadFinished(true)
            }
        } else {
            adapter?.notifyItemInserted(lastSize)
            this.listener?.onItemsChanged(false)
        }
    }

    /**
     * Same as addItem but inserts at the top, and passes true to onItemsChanged where add and
     * remove pass false.
     */
    fun prependItem(plugin: AppInfo) {
        val lastSize = activeItems.size
        activeItems.add(0, plugin)
        if(0 == lastSize) {
            if(null == listener) {
                adapter?.notifyDataSetChanged()
            } else {
                this.listener?.onLoadFinished(true)
            }
        } else {
            adapter?.notifyItemInserted(0)
            this.listener?.onItemsChanged(true)
        }
    }

    /**
     * An unknown hash is ignored. Removing the last row is reported like a finished load;
     * otherwise the index found before removal is notified.
     */
    fun removeItem(plugin: AppInfo) {
        val index = indexOf(plugin)
        when(index) {
            -1 -> { }
            else -> {
                activeItems.removeAt(index)
                if(activeItems.size == 0) {
                    if(null == listener) {
                        adapter?.notifyDataSetChanged()
                    } else {
                        this.listener?.onLoadFinished(true)
                    }
                } else {
                    adapter?.notifyItemRemoved(index)
                    this.listener?.onItemsChanged(false)
                }
            }
        }
    }

    /**
     * Replaces the row with the same hash in place and redraws only that row; an unknown hash is
     * ignored and the listener is not told.
     */
    fun updateItem(plugin: AppInfo) {
        val index = indexOf(plugin)
        when(index) {
            -1 -> {

            }
            else -> {
                activeItems[index] = plugin
                adapter?.notifyItemChanged(index)
            }
        }
    }

    // items are matched by their hash
    fun indexOf(plugin: AppInfo): Int {
        // Linear scan where the first match wins, so a later duplicate hash is never found.
        for (i in 0 until activeItems.size) {
            if (activeItems[i].hash == plugin.hash) {
                return i
            }
        }
        return -1
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so list changes and adapter calls happen there.
     * Code 400 reloads whatever the payload; the other codes act only with an AppInfo payload:
     * 1000 reloads, 1001 appends, 1002 prepends, 1003 updates, 1004 removes, and any other code is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(m: EventMessage?) {
        when (m) {
            null -> return
            else -> {
                when (m.code) {
                    400 -> {
                        this.reload()
                    }
                    else -> {
                        when (val p = m.payload) {
                            is AppInfo -> {
                                when (m.code) {
                                    1000 -> {
                                        this.reload()
                                    }
                                    1001 -> {
                                        this.addItem(p)
                                    }
                                    1002 -> {
                                        this.prependItem(p)
                                    }
                                    1003 -> {
                                        this.updateItem(p)
                                    }
                                    1004 -> {
                                        this.removeItem(p)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Besides the base release, also cancels any page request still running.
     */
    override fun release() {
        super.release()
        cancelRequest()
    }

}
