/*
 * Keeps a paged list of DeviceStatus screens in step with the server, the adapter and the event
 * bus. loadPage fetches either the first page or the next page by cursor, replacing or appending
 * activeItems and saving the next cursor. reload cancels any pending request and clears the cursor
 * before loading. onMessageEvent turns bus events into reloads, single-item edits or online-status
 * updates, and each edit notifies the adapter or listener. buildMenu separately builds the
 * permitted actions for one screen.
 */
package screens.presenter

import android.content.Context
import app.core.EventMessage
import app.core.NetworkConfig
import app.session.ScreenTimeManager
import app.ui.base.AccountUserAction
import app.ui.base.BasePresenter
import app.ui.base.ContentMenuItem
import app.screen.adapter.ScreenAdapter
import app.screen.api.ScreenApi
import app.device.status.DeviceStatus
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.Pagination
import app.permission.PermissionManager
import app.util2.DateTime
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class ScreenListPresenter(var context: Context) :
    BasePresenter<DeviceStatus, ScreenAdapter>() {

    /**
     * Kept so onDestroy can cancel an in-flight load; replaced by each loadPage call.
     */
    var request: ApiRequest<ResponseBody>? = null

    /**
     * When the list was empty, the listener redraws everything through onLoadFinished(true);
     * notifyDataSetChanged runs only when that call yields null, as it does with no listener set.
     */
    fun addItem(item: DeviceStatus) {
        val index = activeItems.size
        activeItems.add(item)
        if (index == 0) {
            listener?.onLoadFinished(true) ?: run { adapter?.notifyDataSetChanged() }
        } else {
            adapter?.notifyItemInserted(index)
            listener?.onItemsChanged(false)
        }
    }

    /**
     * Nulling the field makes a second call, such as release after reload, a no-op.
     */
    fun cancelRequest() {
        if (request != null) {
            request?.cancel()
            request = null
        }
    }

    /**
     * Ignores payloads that are not JSON objects, events other than online or offline, and events
     * without a hash. Otherwise it passes true to the adapter for online and false for offline.
     */
    fun handleStatusJson(any: Any?) {
        val json = any as? JSONObject ?: return
        val event = json.optString(context.getString(R.string.key_event), "")
        val online = context.getString(R.string.key_screen_online)
        val offline = context.getString(R.string.key_screen_offline)
        if (event != online && event != offline) return
        val hash = json.optString(context.getString(R.string.key_hash), "")
        if (hash.isNotEmpty()) {
            adapter?.setItemOnline(hash, event == online)
        }
    }

    /**
     * Matches by hash rather than identity, so an event carrying a fresh copy of a screen still
     * finds the stored one; returns -1 when no item matches.
     */
    fun indexOf(item: DeviceStatus): Int {
        return (0 until itemCount).firstOrNull { activeItems[it].hash == item.hash } ?: -1
    }

    /**
     * Mirrors addItem but inserts at position 0 and passes true to onItemsChanged where addItem
     * passes false.
     */
    fun insertFirst(item: DeviceStatus) {
        val size = activeItems.size
        activeItems.add(0, item)
        if (size == 0) {
            listener?.onLoadFinished(true) ?: run { adapter?.notifyDataSetChanged() }
        } else {
            adapter?.notifyItemInserted(0)
            listener?.onItemsChanged(true)
        }
    }

    override fun loadPage() {
        val callback = object : ApiCallback<ResponseBody> {
            override fun onError(apiRequest: ApiRequest<ResponseBody>?, message: String) {
                listener?.onLoadFailed(message)
                loading = false
            }

            // Sets loading before telling the listener, so the listener already sees the load in
            // progress.
            override fun onStart(apiRequest: ApiRequest<ResponseBody>?) {
                loading = true
                listener?.onLoadStarted()
            }

            override fun onSuccess(apiRequest: ApiRequest<ResponseBody>?, result: ResponseBody?) {
                // A request without a parsed response is routed to onError, using the request's
                // message or a generic error string.
                val json = apiRequest?.response ?: return onError(apiRequest,
                    apiRequest?.message ?: context.getString(R.string.error_occurred))
                val data = DeviceStatus.listFromJson(context,
                    json.optJSONArray(context.getString(R.string.key_data)))
                val meta = Pagination.parse(context,
                    json.optJSONObject(context.getString(R.string.key_meta)))
                // A missing meta object or next cursor counts as the last page.
                val next = meta?.next ?: ""
                // cursor still holds the value this request was sent with, so empty means this
                // answer is the first page and replaces the old list.
                if (cursor.isEmpty()) {
                    activeItems.clear()
                }
                if (data != null) {
                    activeItems.addAll(data.filterNotNull())
                }
                endReached = next.isEmpty()
                // Computed before cursor is advanced. A first page of 20 items with next "abc"
                // clears the list, adds 20, reports true, sets endReached false and stores "abc";
                // the following page appends and reports false.
                listener?.onLoadFinished(cursor.isEmpty() && activeItems.size > 0)
                cursor = next
                lastLoadTime = DateTime.now()
                loading = false
            }
        }
        // First page sends the page size and the search text; later pages send only
        // the cursor.
        request = if (cursor.isEmpty()) {
            ApiRequest(context, NetworkConfig.retrofit.create(ScreenApi::class.java).listScreens(
                ScreenTimeManager.buildAuthHeaders(context), pageSize, searchText, "", "", ""), callback)
        } else {
            ApiRequest(context, NetworkConfig.retrofit.create(ScreenApi::class.java).loadMoreScreens(
                ScreenTimeManager.buildAuthHeaders(context), cursor), callback)
        }
        // The request is stored before it runs, so cancelRequest can reach it while it is in
        // flight.
        request?.execute()
    }

    /**
     * Delivered on the main thread, so the adapter notifications below run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventMessage: EventMessage?) {
        if (eventMessage == null) return
        when (eventMessage.code) {
            // Code 400 triggers a full reload; codes 1000 (a full reload) to 1004 act only when the
            // payload is a DeviceStatus, as the other lists do with their own items.
            400 -> refresh()
            // Online/offline status of a screen, delivered as JSON
            500 -> handleStatusJson(eventMessage.payload)
            else -> {
                val obj: Any? = eventMessage.payload
                // A DeviceStatus payload with a code outside 1000 to 1004 is ignored.
                if (obj is DeviceStatus) {
                    when (eventMessage.code) {
                        1000 -> refresh()
                        1001 -> addItem(obj)
                        1002 -> insertFirst(obj)
                        1003 -> replaceItem(obj)
                        1004 -> removeItem(obj)
                    }
                }
            }
        }
    }

    // This refreshes the result
    fun refresh() {
        // Same as reload.
        reload()
    }

    fun reload() {
        // Clearing the cursor makes loadPage fetch the first page and replace the list; a page still
        // loading is cancelled, else its answer would be taken for the first page.
        cancelRequest()
        cursor = ""
        loadPage()
    }

    /**
     * Removing the last item reports a fresh load through onLoadFinished(true) instead of
     * notifyItemRemoved; an item whose hash is not in the list is ignored.
     */
    fun removeItem(item: DeviceStatus) {
        val index = indexOf(item)
        if (index != -1) {
            activeItems.removeAt(index)
            if (activeItems.size == 0) {
                listener?.onLoadFinished(true) ?: run { adapter?.notifyDataSetChanged() }
            } else {
                adapter?.notifyItemRemoved(index)
                listener?.onItemsChanged(false)
            }
        }
    }

    /**
     * Replaces in place by hash match; does nothing if the screen is not in the list.
     */
    fun replaceItem(item: DeviceStatus) {
        val index = indexOf(item)
        if (index != -1) {
            activeItems[index] = item
            adapter?.notifyItemChanged(index)
        }
    }

    /**
     * Cancels any in-flight load after the base release runs.
     */
    override fun release() {
        super.release()
        cancelRequest()
    }

    companion object {
        /**
         * Adds each action only if its permission is granted, always in the order details, now
         * playing, sync, delete, and returns an empty list when none is allowed. Now playing
         * checks the screens "mode" permission and sync checks "edit".
         */
        fun buildMenu(context: Context, item: DeviceStatus): List<ContentMenuItem> {
            val list = mutableListOf<ContentMenuItem>()

            val canView = PermissionManager.checker.isAllowed(context, "screens", "list")
            val canEdit = PermissionManager.checker.isAllowed(context, "screens", "mode")
            val canSync = PermissionManager.checker.isAllowed(context, "screens", "edit")
            val canDelete = PermissionManager.checker.isAllowed(context, "screens", "delete")

            if (canView) {
                list.add(ContentMenuItem(AccountUserAction.ScreenDetails,
                    context.getString(R.string.details)))
            }
            if (canEdit) {
                list.add(ContentMenuItem(AccountUserAction.ScreenPlaying,
                    context.getString(R.string.now_playing)))
            }
            if (canSync) {
                list.add(ContentMenuItem(AccountUserAction.ScreenSync,
                    context.getString(R.string.sync)))
            }
            if (canDelete) {
                list.add(ContentMenuItem(AccountUserAction.ScreenDelete,
                    context.getString(R.string.delete)))
            }

            return list
        }
    }
}
