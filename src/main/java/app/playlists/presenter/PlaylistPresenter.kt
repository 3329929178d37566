/*
 * Holds the playlist list for the screen, loads it from the server one page at a time through a
 * cursor, and applies single-item changes that arrive as EventBus messages. loadPage chooses a
 * first-page or next-page request by whether cursor is empty. Its callback then clears or extends
 * activeItems, moves cursor forward, and sets endReached, loading and lastLoadTime. Each change to
 * activeItems is followed by an adapter notification or a listener callback, because the adapter
 * reads activeItems directly. currentCall holds the latest request so that reload and release can
 * cancel it.
 */
package app.playlists.presenter

import android.content.Context
import app.ui.base.AccountUserAction
import app.ui.base.BasePresenter
import app.ui.base.ContentMenuItem
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.Pagination
import app.permission.PermissionManager
import app.playlists.adapter.PlaylistAdapter
import app.playlists.api.PlaylistApi
import playlist.model.Playlist
import app.session.ScreenTimeManager
import app.util2.DateTime
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlaylistPresenter(var context: Context): BasePresenter<Playlist, PlaylistAdapter>() {

    /**
     * When the list was empty, either the listener gets onLoadFinished(true) or, with no listener,
     * the adapter redraws everything. Otherwise only the new row is inserted at the old size, e.g.
     * a list of 4 inserts at index 4.
     */
    fun appendItem(playlist: Playlist) {
        val count = activeItems.size
        activeItems.add(playlist)

        if (count == 0) {
            if (listener == null) {
                adapter?.notifyDataSetChanged()
            } else {
                listener?.onLoadFinished(true)
            }
        } else {
            adapter?.notifyItemInserted(count)
            listener?.onItemsChanged(false)
        }
    }

    /**
     * Latest request started by loadPage, kept so that cancelRequest can stop it.
     */
    private var currentCall: ApiRequest<ResponseBody>? = null

    override fun loadPage() {
        val callback = object: ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                loading = true
                listener?.onLoadStarted()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                // The parsed JSON root is read from the request, not from data; a null root goes
                // down the error path below.
                val root = request?.response

                if (root != null) {
                    val playlists = Playlist.listFromJson(context, root.optJSONArray(context.getString(R.string.key_data)))
                    val pagination = Pagination.parse(context, root.optJSONObject(context.getString(R.string.key_meta)))
                    // A missing pagination block or next value gives an empty cursor, which sets
                    // endReached.
                    val nextCursor = pagination?.next ?: ""

                    // An empty cursor means the first page was requested
                    if (cursor.isEmpty()) {
                        activeItems.clear()
                    }

                    activeItems.addAll(playlists ?: listOf())
                    endReached = nextCursor.isEmpty()
                    // This runs before cursor = nextCursor, so cursor still holds the value of the
                    // page just loaded. It passes true only for a non-empty first page.
                    listener?.onLoadFinished(cursor.isEmpty() && activeItems.size > 0)
                    cursor = nextCursor
                    lastLoadTime = DateTime.now()
                    loading = false
                } else {
                    // A request with no parsed root uses the same error path, with the request's
                    // message or a generic one.
                    onError(request, request?.message ?: context.getString(R.string.error_occurred))
                }
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                listener?.onLoadFailed(message)
                // The cursor is left unchanged here, so a retry asks for the same page again.
                loading = false
            }
        }

        // The first page sends the page size and search text; type, sort and order are sent as
        // empty strings.
        if (cursor.isEmpty()) {
            val request = NetworkConfig.retrofit.create(PlaylistApi::class.java).getPlaylists(
                    ScreenTimeManager.buildAuthHeaders(context),
                    pageSize, searchText, "", "",
                    ""
            )
            currentCall = ApiRequest(context, request, callback)
            currentCall?.execute()
        } else {
            // Later pages send only the cursor from the previous response; size and search are not
            // sent again.
            val request = NetworkConfig.retrofit.create(PlaylistApi::class.java).getMorePlaylists(
                    ScreenTimeManager.buildAuthHeaders(context), cursor)
            currentCall = ApiRequest(context, request, callback)
            currentCall?.execute()
        }
    }

    fun incrementCount(item: Playlist) {
        // Items are matched by hash rather than by identity, so the event's copy updates the
        // list's own object.
        val index = indexOfItem(item)
        if (index == -1) return
        // A null count is treated as 0, so it becomes 1.
        val count = activeItems[index].count ?: 0
        activeItems[index].count = count + 1
        adapter?.notifyItemChanged(index)
    }

    fun decrementCount(item: Playlist) {
        val index = indexOfItem(item)
        if (index == -1) return
        val count = activeItems[index].count ?: 0
        // The count never goes below 0; a count that is 0 or null leaves the row untouched and
        // sends no notification.
        if (count > 0) {
            activeItems[index].count = count - 1
            adapter?.notifyItemChanged(index)
        }
    }

    /**
     * Scans linearly by hash over itemCount entries and returns the first match or -1; every
     * caller does nothing on -1.
     */
    fun indexOfItem(item: Playlist): Int {
        for (i in 0 until itemCount) {
            if (activeItems[i].hash == item.hash) {
                return i
            }
        }
        return -1
    }


    override fun release() {
        super.release()

        cancelRequest()
    }

    /**
     * Works like appendItem but inserts at index 0 and passes true to onItemsChanged, where
     * appendItem and removeItem pass false.
     */
    fun prependItem(playlist: Playlist) {
        val count = activeItems.size
        activeItems.add(0, playlist)

        if (count == 0) {
            if (listener == null) {
                adapter?.notifyDataSetChanged()
            } else {
                listener?.onLoadFinished(true)
            }
        } else {
            adapter?.notifyItemInserted(0)
            listener?.onItemsChanged(true)
        }
    }


    fun refreshList() {
        reload()
    }

    fun removeItem(playlist: Playlist) {
        val index = indexOfItem(playlist)

        if (index != -1) {
            activeItems.removeAt(index)
            // If the removal empties the list, a full refresh is signalled as for a first insert;
            // otherwise only the removed row is notified.
            if (activeItems.size == 0) {
                if (listener == null) {
                    adapter?.notifyDataSetChanged()
                } else {
                    listener?.onLoadFinished(true)
                }
            } else {
                adapter?.notifyItemRemoved(index)
                listener?.onItemsChanged(false)
            }
        }
    }

    fun replaceItem(playlist: Playlist) {
        val index = indexOfItem(playlist)
        if (index != -1) {
            // The stored entry is replaced in place; a playlist that is not in the list is ignored
            // rather than added.
            activeItems[index] = playlist
            adapter?.notifyItemChanged(index)
        }
    }

    private fun reload() {
        // Clearing the cursor makes the next success replace the items instead of appending to
        // them; a page still loading is cancelled, else its answer would be taken for the first.
        cancelRequest()
        cursor = ""
        loadPage()
    }

    /**
     * Does nothing when no request is held; clearing the field stops a later call from cancelling
     * the same request again.
     */
    fun cancelRequest() {
        currentCall?.cancel()
        currentCall = null
    }


    /**
     * EventBus delivers these on the main thread, so the list and the adapter notifications change
     * on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        if (event != null) {
            val code = event.code

            // Code 400 reloads whatever the payload is; every other code needs a Playlist payload.
            if (code == 400) {
                refreshList()
            } else {
                val payload = event.payload

                // Remaining events only apply when they carry a playlist
                if (payload is Playlist) {
                    // 1000 reloads, 1001 appends, 1002 prepends, 1003 replaces, 1004 removes, and
                    // 1005 and 1006 raise and lower the count; any other code is ignored.
                    when (code) {
                        1000 -> {
                            refreshList()
                        }

                        1001 -> {
                            appendItem(payload)
                        }

                        1002 -> {
                            prependItem(payload)
                        }

                        1003 -> {
                            replaceItem(payload)
                        }

                        1004 -> {
                            removeItem(payload)
                        }

                        1005 -> {
                            incrementCount(payload)
                        }

                        1006 -> {
                            decrementCount(payload)
                        }
                    }
                }
            }
        }
    }


    companion object {
        /**
         * Each menu entry is added only when its permission check passes. Adding to a schedule
         * needs both schedule edit and action add. The order is fixed: screen, schedule, edit,
         * delete.
         */
        fun buildMenuItems(context: Context): List<ContentMenuItem> {
            val items = ArrayList<ContentMenuItem>()
            val permissionManager = PermissionManager.checker

            if (permissionManager.isAllowed(context, "screens", "mode")) {
                items.add(ContentMenuItem(AccountUserAction.ScreenSet, context.getString(R.string.set_on_screen)))
            }
            if (permissionManager.isAllowed(context, "schedules", "edit") && permissionManager.isAllowed(context, "actions", "add")) {
                items.add(ContentMenuItem(AccountUserAction.ScheduleAddTo, context.getString(R.string.add_to_schedule)))
            }
            if (permissionManager.isAllowed(context, "playlists", "edit")) {
                items.add(ContentMenuItem(AccountUserAction.PlaylistEdit, context.getString(R.string.edit)))
            }
            if (permissionManager.isAllowed(context, "playlists", "delete")) {
                items.add(ContentMenuItem(AccountUserAction.PlaylistDelete, context.getString(R.string.delete)))
            }

            return items
        }
    }
}
