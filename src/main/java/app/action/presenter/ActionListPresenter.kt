package app.action.presenter

import android.content.Context
import app.action.api.ActionApi
import app.action.model.ActionItem
import app.actions.ui.ActionsAdapter
import app.common.AccountUserAction
import app.common.BasePresenter
import app.common.ContentMenuItem
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.Pagination
import app.permission.PermissionManager
import app.session.ScreenTimeManager
import app.util2.DateTimeUtils
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActionListPresenter(context: Context) : BasePresenter<ActionItem, ActionsAdapter>() {
    private var request: ApiRequest<ResponseBody>? = null

    var context: Context = context
    var parent: String = ""
    var container: String = ""

    override fun fetchActions() {
        object : ApiCallback<ResponseBody>() {
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                setRefreshing(false)
                getView()?.showError(message)
                setLoading(false)
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                setLoading(true)
                getView()?.showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                // A success without a parsed JSON body is treated as an error, using the request's
                // message or the generic error text.
                val responseJson = request?.getResponse()
                    ?: return onError(
                        request,
                        request?.getMessage() ?: context.getString(R.string.error_occurred)
                    )

                setRefreshing(false)
                val items = ActionItem.fromJsonArray(
                    context,
                    responseJson.optJSONArray(context.getString(R.string.key_data))
                )
                val pagination = Pagination.PARSER.parse(
                    context,
                    responseJson.optJSONObject(context.getString(R.string.key_meta))
                )

                // A missing next cursor becomes an empty string, so an empty cursor always means
                // there are no more pages.
                val nextCursor = (if (pagination?.getNext() != null) pagination.getNext() else "")!!

                // The cursor still holds the page just requested; empty means this was a
                // first-page load or reload, so old items are replaced rather than appended to.
                if (getCursor().isEmpty()) {
                    getItems().clear()
                }

                items?.let { getItems().addAll(it) }

                setHasNext(nextCursor.isNotEmpty())
                // Evaluated before the cursor advances, so the list is only switched visible after
                // a first-page load that returned items.
                getView()?.setListVisible(getCursor().isEmpty() && getItems().isNotEmpty())

                // The cursor is stored only after the items are merged, because the checks above
                // read the cursor of the request that just finished.
                setNextCursor(nextCursor)
                setUpdatedAt(DateTimeUtils.now())

                setLoading(false)
            }
        }.also { callback: ApiCallback<ResponseBody> ->
            // First page uses the list endpoint, later pages follow the cursor
            if (getCursor().isEmpty()) {
                request = ApiRequest(
                    context, NetworkConfig.retrofit.create(
                        ActionApi::class.java
                    ).listActions(
                        ScreenTimeManager.getHeaders(
                            context
                        ), parent, container, size, search, type, sort, order
                    ), callback
                )

                request?.execute()
            } else {
                request = ApiRequest(
                    context, NetworkConfig.retrofit.create(
                        ActionApi::class.java
                    ).loadMoreActions(
                        ScreenTimeManager.getHeaders(
                            context
                        ), getCursor()
                    ), callback
                )

                request?.execute()
            }
        }
    }

    fun appendItem(item: ActionItem) {
        val offset = getItems().size

        getItems().add(item)

        // Going from empty to one item changes list visibility, so the whole view is refreshed
        // instead of a single insert notification.
        if (offset == 0) {
            if (getView() == null) {
                getAdapter()?.notifyDataSetChanged()
            } else {
                getView()?.setListVisible(true)
            }
        } else {
            getAdapter()?.notifyItemInserted(offset)
            getView()?.setFooterVisible(false)
        }
    }

    companion object OptionsFactory {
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

            // Playlists can be added only when the parent is the schedule key, even with
            // permission.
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

            // Reorder is offered only for items past position 1, so the first two rows never get
            // the option.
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
     * Matches by hash rather than identity, so a new instance from an event still finds its row;
     * returns -1 when absent.
     */
    fun indexOfItem(item: ActionItem): Int {
        var min = 0
        val size = getSize()

        while (min < size) {
            if (getItems()[min].getHash() == item.getHash()) {
                return min
            }

            min++
        }

        return -1
    }

    fun prependItem(item: ActionItem) {
        val offset = getItems().size

        getItems().add(0, item)

        if (offset == 0) {
            if (getView() == null) {
                getAdapter()?.notifyDataSetChanged()
            } else {
                getView()?.setListVisible(true)
            }
        } else {
            getAdapter()?.notifyItemInserted(0)
            getView()?.setFooterVisible(true)
        }
    }

    fun refresh() {
        setRefreshing(true)
        reload()
    }

    /**
     * An unknown item is ignored; removing the last item takes the full-refresh path instead of
     * notifyItemRemoved.
     */
    fun removeItem(item: ActionItem) {
        val offset = indexOfItem(item)
        if (offset != -1) {
            getItems().removeAt(offset)

            if (getItems().size == 0) {
                if (getView() == null) {
                    getAdapter()?.notifyDataSetChanged()
                } else {
                    getView()?.setListVisible(true)
                }
            } else {
                getAdapter()?.notifyItemRemoved(offset)
                getView()?.setFooterVisible(false)
            }
        }
    }

    /**
     * Replaces in place at the matched index; items not in the list are not added.
     */
    fun replaceItem(item: ActionItem) {
        val offset = indexOfItem(item)
        if (offset != -1) {
            getItems().set(offset, item)
            getAdapter()?.notifyItemChanged(offset)
        }
    }

    /**
     * Clearing the cursor first makes fetchActions take the first-page branch and clear the
     * current items.
     */
    fun reload() {
        setNextCursor("")
        fetchActions()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: EventMessage?) {
        if (message == null) return
        // Code 400 refreshes regardless of payload, container or parent.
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
     * Cancelling the pending request keeps callbacks from touching the view after teardown.
     */
    override fun onDestroy() {
        super.onDestroy()

        request?.cancel()
        request = null
    }
}
