/*
 * Loads content items from the server page by page into the shared list that ContentAdapter shows,
 * and keeps that list in step with item events posted on the event bus. loadPage picks the
 * first-page or next-page request from the cursor, and its callback appends the answer, moves the
 * cursor on and tells the listener. Event handling edits the list in place and sends the adapter
 * the narrowest notification that fits, falling back to a full change when the list goes from or
 * to empty. Only one request is tracked at a time, and a reset cancels it before loading again.
 */
package app.content.presenter

import app.ui.base.AccountUserAction
import app.ui.base.BasePresenter
import app.ui.base.ContentMenuItem
import app.content.adapter.ContentAdapter
import app.content.api.ContentService
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.Pagination
import app.permission.PermissionManager
import app.screentime.model.MediaItem
import app.session.ScreenTimeManager
import app.util2.DateTime

import android.content.Context

import cloud.calderio.manager.android.R

import okhttp3.ResponseBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the loaded items and paging cursor for the content list; an empty cursor means the
 * next load starts from the first page.
 */
class ContentPresenter(var context: Context) : BasePresenter<MediaItem, ContentAdapter>() {

    /**
     * The request in flight, kept so that cancelCall and release can stop it.
     */
    private var currentCall: ApiRequest<ResponseBody>? = null

    override fun loadPage() {
        val callback: ApiCallback<ResponseBody> = object : ApiCallback<ResponseBody> {
            override fun onStart(req: ApiRequest<ResponseBody>?) {
                // loading stays true until onSuccess or onError clears it.
                loading = true
                listener?.onLoadStarted()
            }

            override fun onSuccess(req: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                // A call that succeeded but left no parsed JSON is handled as an error.
                if (req?.response != null) {
                    val list = MediaItem.fromJsonArray(
                        context,
                        req.response?.optJSONArray(context.getString(R.string.key_data))
                    )
                    val pagination = Pagination.parse(
                        context,
                        req.response?.optJSONObject(context.getString(R.string.key_meta))
                    )
                    // A missing pagination block or a missing next value counts as the last page.
                    val next = pagination?.next ?: ""
                    // An empty cursor means this answer is the first page, so it replaces the list
                    // instead of extending it.
                    if (cursor.isEmpty()) {
                        activeItems.clear()
                    }
                    list?.let {
                        activeItems.addAll(list)
                    }
                    // For example, a next of "p2" leaves endReached false and becomes the cursor
                    // that getMore sends, while an empty next sets endReached to true.
                    val more = next.isNotEmpty()
                    endReached = !more
                    // This reads the cursor before cursor = next below, so it still tells whether
                    // this was a first-page load.
                    listener?.onLoadFinished(cursor.isEmpty() && activeItems.size > 0)
                    cursor = next
                    lastLoadTime = DateTime.now()
                    loading = false
                } else {
                    onError(req, req?.message ?: context.getString(R.string.error_occurred))
                }
            }

            // Only reports the error and clears loading. The list and cursor stay as they were, so
            // the same page can be asked for again.
            override fun onError(req: ApiRequest<ResponseBody>?, error: String) {
                listener?.onLoadFailed(error)
                loading = false
            }
        }
        // The first page carries the search text and pageSize, with subtitle sent as the type
        // filter and sort and order left empty. Later pages send only the cursor.
        if (cursor.isEmpty()) {
            val call = NetworkConfig.retrofit.create(ContentService::class.java)
                .listContents(
                    ScreenTimeManager.buildAuthHeaders(context),
                    pageSize, searchText, subtitle, "", ""
                )
            currentCall = ApiRequest(context, call, callback)
            currentCall?.execute()
        } else {
            val call = NetworkConfig.retrofit.create(ContentService::class.java)
                .getMore(ScreenTimeManager.buildAuthHeaders(context), cursor)
            currentCall = ApiRequest(context, call, callback)
            currentCall?.execute()
        }
    }

    fun cancelCall() {
        if (currentCall != null) {
            currentCall!!.cancel()
        }
        // Nulling the field after cancelling keeps a later cancel from touching a finished
        // request.
        currentCall = null
    }

    override fun release() {
        super.release()
        cancelCall()
    }

    /**
     * Runs on the main thread, so the list edits and adapter notifications below happen where the
     * RecyclerView expects them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        if (event == null) return
        // Codes 400 and 411 reload from the first page whatever the payload is. Codes 1000 to 1004
        // act only when the payload is a MediaItem, and any other code is ignored.
        if (event.code == 400) {
            refresh()
        } else if (event.code == 411) {
            refresh()
        } else {
            if (event.payload is MediaItem) {
                val item = event.payload as MediaItem
                when (event.code) {
                    1000 -> refresh()
                    1001 -> appendItem(item)
                    1002 -> prependItem(item)
                    1003 -> replaceItem(item)
                    1004 -> removeItem(item)
                }
            }
        }
    }

    /**
     * Clearing the cursor first makes loadPage fetch the first page, and the success path then
     * replaces the list.
     */
    fun refresh() {
        resetAndLoad()
    }

    fun resetAndLoad() {
        // A page still loading is cancelled, else its answer would be taken for the first page.
        cancelCall()
        cursor = ""
        loadPage()
    }

    fun indexOfItem(item: MediaItem): Int {
        // Matches by hash, not identity, so an item from an event finds its loaded copy.
        for (i in 0 until activeItems.size) {
            if (activeItems[i].hash == item.hash) {
                return i
            }
        }
        return -1
    }

    fun appendItem(item: MediaItem) {
        // index is the old size, which is also the new item's position, so appending to a list of
        // 3 notifies an insertion at 3.
        val index = activeItems.size
        activeItems.add(item)
        // Going from empty to one item takes the full path: a data set change when there is no
        // listener, or else onLoadFinished(true) to the listener.
        if (index == 0) {
            if (listener == null) {
                adapter?.notifyDataSetChanged()
            } else {
                listener?.onLoadFinished(true)
            }
        } else {
            adapter?.notifyItemInserted(index)
            listener?.onItemsChanged(false)
        }
    }

    fun prependItem(item: MediaItem) {
        // Here the old size only tells whether the list was empty, because the item always lands
        // at position 0.
        val index = activeItems.size
        activeItems.add(0, item)
        if (index == 0) {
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

    fun removeItem(item: MediaItem) {
        val index: Int = indexOfItem(item)
        // Items not in the list are ignored, so a delete event for an item that was never loaded
        // changes nothing.
        if (index == -1) return
        activeItems.removeAt(index)
        // Removing the last item takes the same full path as adding the first.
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

    fun replaceItem(item: MediaItem) {
        val index: Int = indexOfItem(item)
        if (index == -1) return
        // The item keeps its position, so only that row is rebound and the listener is not told.
        activeItems[index] = item
        adapter?.notifyItemChanged(index)
    }

    companion object {
        /**
         * Always the same three types, in the order image, video, website, each labelled from
         * resources.
         */
        fun getContentTypes(context: Context): List<ContentMenuItem> {
            val items: MutableList<ContentMenuItem> = ArrayList()
            items.add(
                ContentMenuItem(
                    AccountUserAction.ContentImage,
                    context.getString(R.string.image)
                )
            )
            items.add(
                ContentMenuItem(
                    AccountUserAction.ContentVideo,
                    context.getString(R.string.video)
                )
            )
            items.add(
                ContentMenuItem(
                    AccountUserAction.ContentWebsite,
                    context.getString(R.string.website)
                )
            )
            return items
        }

        fun getMenuItems(context: Context, item: Any): List<ContentMenuItem> {
            val items: MutableList<ContentMenuItem> = ArrayList()
            val checker = PermissionManager
            // Each entry depends on its own permission check, so the menu can be empty. Adding to
            // a playlist or schedule needs both the edit right there and the actions add right.
            if (checker.isAllowed(context, "screens", "mode")) {
                items.add(ContentMenuItem(AccountUserAction.ScreenSet, context.getString(R.string.set_on_screen)))
            }
            if (checker.isAllowed(
                    context,
                    "playlists",
                    "edit"
                ) && checker.isAllowed(context, "actions", "add")
            ) {
                items.add(
                    ContentMenuItem(
                        AccountUserAction.PlaylistAddTo,
                        context.getString(R.string.add_to_playlist)
                    )
                )
            }
            if (checker.isAllowed(
                    context,
                    "schedules",
                    "edit"
                ) && checker.isAllowed(context, "actions", "add")
            ) {
                items.add(
                    ContentMenuItem(
                        AccountUserAction.ScheduleAddTo,
                        context.getString(R.string.add_to_schedule)
                    )
                )
            }
            if (checker.isAllowed(context, "contents", "edit")) {
                items.add(ContentMenuItem(AccountUserAction.ContentEdit, context.getString(R.string.edit)))
            }
            if (checker.isAllowed(context, "contents", "delete")) {
                items.add(ContentMenuItem(AccountUserAction.ContentDelete, context.getString(R.string.delete)))
            }
            return items
        }
    }
}
