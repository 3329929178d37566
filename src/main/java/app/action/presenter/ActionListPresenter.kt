/*
 * Presenter for a cursor-paged list of schedule items, imported here as `ActionItem`, scoped by
 * `parent` and `container`. When the inherited cursor is empty, `loadPage` fetches the first page
 * through `listActions`; otherwise it follows the cursor through `loadMoreActions`, and each reply
 * stores the next cursor. EventBus messages on the main thread append, prepend, replace or remove
 * single items in `activeItems`, notifying the adapter per position. When the list was or becomes
 * empty, the presenter instead reports through the listener. The companion builds
 * permission-filtered menu entries, and `release` cancels any request still in flight.
 */
package app.action.presenter

import android.content.Context
import app.action.api.ActionApi
import app.schedule.model.ScheduleItem as ActionItem
import app.actions.ui.ActionsAdapter
import app.ui.base.AccountUserAction
import app.ui.base.BasePresenter
import app.ui.base.ContentMenuItem
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.Pagination
import app.permission.PermissionManager
import app.session.ScreenTimeManager
import app.util2.DateTime
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActionListPresenter(context: Context) : BasePresenter<ActionItem, ActionsAdapter>() {
    /**
     * The one request in flight. Each `loadPage` replaces it, and `reload` and `release` cancel
     * it.
     */
    private var request: ApiRequest<ResponseBody>? = null

    var context: Context = context
    /**
     * Sent as query values on the first page only, and compared with the tag and message of
     * incoming events. Set both before the first `loadPage`.
     */
    var parent: String = ""
    var container: String = ""

    /**
     * Builds the callback first, then in `also` picks the endpoint from the cursor and executes
     * the request.
     */
    override fun loadPage() {
        object : ApiCallback<ResponseBody> {
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                listener?.onLoadFailed(message)
                // `loading` is cleared only after the listener has been told of the failure.
                loading = false
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                loading = true
                listener?.onLoadStarted()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                // A missing parsed response is treated as an error, using the request's own
                // message or a generic string. `return onError(...)` ends `onSuccess` there.
                val responseJson = request?.response
                    ?: return onError(
                        request,
                        request?.message ?: context.getString(R.string.error_occurred)
                    )

                val items = ActionItem.fromJsonArray(
                    context,
                    responseJson.optJSONArray(context.getString(R.string.key_data))
                )
                val pagination = Pagination.parse(
                    context,
                    responseJson.optJSONObject(context.getString(R.string.key_meta))
                )

                // Empty when there is no pagination object or no `next` value, which marks the end
                // of the list.
                val nextCursor = (if (pagination?.next != null) pagination.next else "")!!

                // `cursor` still holds the value this request was made with, so an empty cursor
                // means this is a first page. Old items are cleared only now, so they stay visible
                // while a reload is pending.
                if (cursor.isEmpty()) {
                    activeItems.clear()
                }

                // A null item array adds nothing, but the cursor and end flag are still updated.
                items?.let { activeItems.addAll(it) }

                endReached = nextCursor.isEmpty()
                // The flag is true only for a first page that produced items. For example, a first
                // page with zero items gives false, and any later page gives false.
                listener?.onLoadFinished(cursor.isEmpty() && activeItems.isNotEmpty())

                // The cursor advances after the listener call, so `onLoadFinished` still sees the
                // cursor of the page just loaded.
                cursor = nextCursor
                lastLoadTime = DateTime.now()

                loading = false
            }
        }.also { callback: ApiCallback<ResponseBody> ->
            // First page uses the list endpoint, later pages follow the cursor
            if (cursor.isEmpty()) {
                // First page: `pageSize` and `searchText` come from the base presenter, and type,
                // sort and order are sent empty.
                request = ApiRequest(
                    context, NetworkConfig.retrofit.create(
                        ActionApi::class.java
                    ).listActions(
                        ScreenTimeManager.buildAuthHeaders(
                            context
                        ), parent, container, pageSize, searchText, "", "", ""
                    ), callback
                )

                request?.execute()
            } else {
                // Later page: only the cursor is sent, and the server carries the original
                // filters.
                request = ApiRequest(
                    context, NetworkConfig.retrofit.create(
                        ActionApi::class.java
                    ).loadMoreActions(
                        ScreenTimeManager.buildAuthHeaders(
                            context
                        ), cursor
                    ), callback
                )

                request?.execute()
            }
        }
    }

    /**
     * `offset` is the old size, which is also the new item's index. For example, with 3 items the
     * insert is reported at 3.
     */
    fun appendItem(item: ActionItem) {
        val offset = activeItems.size

        activeItems.add(item)

        // Going from empty to one item is reported as a whole-list change, through the listener if
        // one is set and otherwise straight to the adapter.
        if (offset == 0) {
            if (listener == null) {
                adapter?.notifyDataSetChanged()
            } else {
                listener?.onLoadFinished(true)
            }
        } else {
            adapter?.notifyItemInserted(offset)
            // Passes false here, while `prependItem` passes true.
            listener?.onItemsChanged(false)
        }
    }

    companion object OptionsFactory {
        /**
         * Offers add-content and add-plugin entries by permission. The playlist entry additionally
         * requires `parent` to equal the schedule key string, so a null parent never gets it.
         */
        fun rootOptions(context: Context, parent: String?): MutableList<ContentMenuItem> {
            val list = ArrayList<ContentMenuItem>()
            val checker = PermissionManager.checker

            if (checker.isAllowed(context, "contents", "list")) {
                list.add(
                    ContentMenuItem(
                        AccountUserAction.ActionAddContent,
                        context.getString(R.string.contents)
                    )
                )
            }

            if (checker.isAllowed(context, "plugins", "list")) {
                list.add(
                    ContentMenuItem(
                        AccountUserAction.ActionAddPlugin,
                        context.getString(R.string.plugin)
                    )
                )
            }

            if (checker.isAllowed(context, "playlists", "list") && parent == context.getString(R.string.key_schedule)) {
                list.add(
                    ContentMenuItem(
                        AccountUserAction.ActionAddPlaylist,
                        context.getString(R.string.playlist)
                    )
                )
            }

            return list
        }

        /**
         * Entries keep a fixed order: set on screen, one type-specific open or settings entry,
         * edit, reorder, delete. Types other than content, plugin and playlist get no
         * type-specific entry.
         */
        fun itemOptions(context: Context, item: ActionItem, position: Int): MutableList<ContentMenuItem> {
            val list = ArrayList<ContentMenuItem>()
            val checker = PermissionManager.checker

            if (checker.isAllowed(context, "screens", "mode")) {
                list.add(
                    ContentMenuItem(
                        AccountUserAction.ScreenSet,
                        context.getString(R.string.set_on_screen)
                    )
                )
            }

            if (item.type == context.getString(R.string.key_content)) {
                if (checker.isAllowed(context, "contents", "list")) {
                    list.add(
                        ContentMenuItem(
                            AccountUserAction.ActionContentView,
                            context.getString(R.string.open_content)
                        )
                    )
                }
            } else if (item.type == context.getString(R.string.key_plugin)) {
                if (checker.isAllowed(context, "plugins", "get")) {
                    list.add(
                        ContentMenuItem(
                            AccountUserAction.ActionPluginSettings,
                            context.getString(R.string.plugin_settings)
                        )
                    )
                }
            } else if (item.type == context.getString(R.string.key_playlist)) {
                if (checker.isAllowed(context, "playlists", "list")) {
                    list.add(
                        ContentMenuItem(
                            AccountUserAction.ActionPlaylistView,
                            context.getString(R.string.open_playlist)
                        )
                    )
                }
            }

            if (checker.isAllowed(context, "actions", "edit")) {
                list.add(
                    ContentMenuItem(
                        AccountUserAction.ActionEdit,
                        context.getString(R.string.edit)
                    )
                )
            }

            // Reorder is offered only for position 2 and later. Positions 0 and 1 never get it,
            // even when the permission allows it.
            if (checker.isAllowed(context, "actions", "arrange") && position > 1) {
                list.add(
                    ContentMenuItem(
                        AccountUserAction.ActionReorder,
                        context.getString(R.string.reorder)
                    )
                )
            }

            if (checker.isAllowed(context, "actions", "delete")) {
                list.add(
                    ContentMenuItem(
                        AccountUserAction.ActionRemove,
                        context.getString(R.string.delete)
                    )
                )
            }

            return list
        }
    }

    /**
     * Matches by `hash` rather than identity, so an edited copy finds its stored original. Returns
     * the first match, or -1. The loop is bounded by the inherited `itemCount`.
     */
    fun indexOfItem(item: ActionItem): Int {
        var index = 0
        val size = itemCount

        while (index < size) {
            if (activeItems[index].hash == item.hash) {
                return index
            }

            index++
        }

        return -1
    }

    fun prependItem(item: ActionItem) {
        // `offset` serves only to detect a list that was empty; the insert is always reported at
        // 0.
        val offset = activeItems.size

        activeItems.add(0, item)

        if (offset == 0) {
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

    fun refresh() {
        reload()
    }

    /**
     * Items not found are ignored. Removing the last item is reported as a whole-list change
     * instead of a single removal.
     */
    fun removeItem(item: ActionItem) {
        val offset = indexOfItem(item)
        if (offset != -1) {
            activeItems.removeAt(offset)

            if (activeItems.size == 0) {
                if (listener == null) {
                    adapter?.notifyDataSetChanged()
                } else {
                    listener?.onLoadFinished(true)
                }
            } else {
                adapter?.notifyItemRemoved(offset)
                listener?.onItemsChanged(false)
            }
        }
    }

    /**
     * Replaces in place at the matched position. Missing items are ignored, and the listener is
     * not called.
     */
    fun replaceItem(item: ActionItem) {
        val offset = indexOfItem(item)
        if (offset != -1) {
            activeItems.set(offset, item)
            adapter?.notifyItemChanged(offset)
        }
    }

    /**
     * Clearing the cursor first makes loadPage take the first-page branch and clear the
     * current items.
     */
    fun reload() {
        // A page still loading is cancelled, else its answer would be taken for the first page.
        request?.cancel()
        cursor = ""
        loadPage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: EventMessage?) {
        // Code 400 refreshes whatever the payload is. Every other code applies only when the
        // payload is an `ActionItem` whose message and tag match this presenter's `container` and
        // `parent`. Unlisted codes do nothing.
        if (message == null) return
        if (message.code == 400) {
            refresh()
        } else if (message.payload is ActionItem && message.message == container && message.tag == parent) {
            val item = message.payload as ActionItem

            // 1000 refresh, 1001 append, 1002 prepend, 1003 replace, 1004 remove
            when (message.code) {
                1000 -> refresh()
                1001 -> appendItem(item)
                1002 -> prependItem(item)
                1003 -> replaceItem(item)
                1004 -> removeItem(item)
            }
        }
    }

    /**
     * The base release runs first. Then the pending request is cancelled and dropped, so a later
     * `reload` has nothing stale to cancel.
     */
    override fun release() {
        super.release()

        request?.cancel()
        request = null
    }
}
