/*
 * Shows the actions of one playlist or schedule, picked by the hash and type extras of the
 * launching intent, and lets the user open, edit, delete, reorder and add them. onCreate builds an
 * ActionListPresenter as the data model and an ActionsAdapter over it, then registers this
 * controller as listener for presenter load events, list paging, the title bar, the FAB menu and
 * row clicks. Presenter callbacks drive the progress indicators, the empty view and the status
 * line. A long press stores selectedItem, and the FAB option chosen next, delivered to
 * onItemSelected, acts on that item. In reorder mode each drag step is sent to the server at once
 * and undone locally if the request fails; onDestroy cancels pending delete and reorder requests.
 */
package app.action.holder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.session.ScreenTimeManager
import app.action.api.ActionApi
import app.schedule.model.ScheduleItem
import app.action.presenter.ActionListPresenter
import app.actions.ui.ActionsAdapter
import app.catalog.model.AppInfo
import app.ui.base.AccountUserAction
import app.ui.base.ActionView
import app.ui.base.BaseController
import app.core.EventMessage
import app.core.NetworkConfig
import app.ui.callbacks.ItemActionListener
import app.ui.callbacks.EndlessScrollListener as PagingScrollListener
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import playlist.model.Playlist
import app.schedule.model2.Schedule
import app.screentime.model.MediaItem
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.EmptyView
import cloud.calderio.manager.android.controls.FABView
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

/**
 * Serves as the presenter's ActionView and as the listener for the title bar, FAB menu, add button
 * and rows. Callbacks null-check every view they touch. Views are assigned only in onCreate and
 * stay null if its permission check finishes the activity first.
 */
class ActionListController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener, TitleBar.TitleBarListener, ActionView,
    ItemActionListener, FABView.FABListener {
    /**
     * The request codes are passed to the selector launches in onItemSelected and matched again in
     * onActivityResult. Because they sit in the companion, every instance shares them.
     */
    companion object {
        private val TAG = ActionListController::class.java.simpleName
        var addActionRequestCode = 103;
        var pluginRequestCode = 104
        var playlistRequestCode = 105
    }

    private var titleBar: TitleBar? = null
    private var mainLayout: FrameLayout? = null
    private var emptyView: EmptyView? = null
    private var fabView: FABView? = null
    var addButton: ImageButton? = null
    private var statusText: TextView? = null
    private var itemList: RecyclerView? = null
    private var progressRing: ProgressBar? = null
    var adapter: ActionsAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var scrollListener: EndlessScrollListener? = null
    /**
     * Holds a Playlist or Schedule decoded from the intent extras, or null for any other type.
     * onItemClick casts it to the class matching type, and onActivityResult and editAction pass it
     * to the child editor as the parent.
     */
    private var parentItem: Any? = null
    var model: ActionListPresenter? = null
    /**
     * Set by a long press. The FAB option handlers reached through onItemSelected then read it, so
     * it stays valid only until the next long press.
     */
    private var selectedItem: ScheduleItem? = null
    /**
     * Non-null while a reorder request is outstanding. moveItem drops new moves until the
     * callbacks set it back to null, so at most one reorder request is in flight.
     */
    private var reorderCall: ApiRequest<ResponseBody>? = null
    private var deleteCall: ApiRequest<ResponseBody>? = null
    /**
     * Hash of the parent container from the intent, or an empty string when the extra is missing.
     * It becomes model.parent and is sent with every reorder request.
     */
    private var hash: String = ""
    /**
     * The container kind from the intent. It is compared with the playlist and schedule key
     * strings to choose casts and intents, and is also sent with reorder requests.
     */
    private var type: String = ""
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the controller, so
     * the delayed page loads from onPageEnd run on that thread.
     */
    private val handler = Handler()
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Allows dragging in all four directions and passes 0 as swipe flags, so rows can be dragged
     * but not swiped away. The helper using this callback is attached to the list only while
     * reorder mode is on.
     */
    private val touchCallback: ItemTouchHelper.SimpleCallback =
        object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Both rows' positions are read before anything moves. moveItem needs them to look
                // up the two items it sends to the server.
                val fromPosition: Int = viewHolder.getAdapterPosition()
                val toPosition: Int = target.getAdapterPosition()
                moveItem(fromPosition, toPosition)
                // Returns true even when moveItem ignores the step because a request is pending;
                // the drag itself keeps going.
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }

    /**
     * Called by the presenter once a load completes. setAtTop gets true when the presenter's
     * pageSize is below 25: a pageSize of 10 gives true and 50 gives false, and a null model
     * counts as 0. finishLoading lets the scroll listener request the next page again.
     */
    override fun onLoadFinished(scrollToTop: Boolean) {
        setAddButtonVisible(true)
        if (titleBar != null) titleBar!!.setProgressVisible(false)
        if (progressRing != null) progressRing!!.visibility = View.GONE
        if (scrollListener != null) scrollListener!!.setAtTop((model?.pageSize ?: 0) < 25)
        if (scrollListener != null) scrollListener!!.finishLoading()
        hideLoading()
        refreshViews()
        // Scrolls only when the presenter asks for it, so appended pages keep the user's scroll
        // position.
        if (scrollToTop && itemList != null) itemList!!.scrollToPosition(0)
    }

    /**
     * Leaves reorder mode before new data arrives, then picks one indicator. With search text, the
     * title bar spinner shows. With no search text and lastLoadTime still 0, meaning nothing has
     * loaded yet, the full loading view shows. Otherwise the small progress ring shows, for
     * example on a pull for the next page.
     */
    override fun onLoadStarted() {
        if (adapter != null && adapter!!.isSelectable) setReorderMode(false)
        if (addButton != null) addButton!!.visibility = View.GONE
        if (model?.hasSearchText() ?: false) {
            if (titleBar != null) titleBar!!.setProgressVisible(true)
        } else if ((model?.searchText == null || model?.searchText?.isEmpty() == true) && model?.lastLoadTime == 0L) {
            showLoading()
        } else {
            if (progressRing != null) progressRing!!.visibility = View.VISIBLE
        }
        if (emptyView != null) emptyView!!.setVisible(false)
    }

    /**
     * Mirrors onLoadFinished for a failed load, but leaves the scroll position and setAtTop
     * untouched. setAddButtonVisible is called with its default of true.
     */
    override fun onLoadFailed(message: String) {
        setAddButtonVisible()
        if (titleBar != null) titleBar!!.setProgressVisible(false)
        if (progressRing != null) progressRing!!.visibility = View.GONE
        if (scrollListener != null) scrollListener!!.finishLoading()
        hideLoading()
        refreshViews()
        // An empty (not missing) search text shows a dialog, otherwise a snackbar
        val emptySearch = model?.searchText?.isEmpty() == true
        // A null search text, or a null model, makes emptySearch false, so the snackbar path is
        // used then.
        if (emptySearch) DialogHelper.showMessage(
            activity,
            message
        ) else DialogHelper.showSnackbar(
            mainLayout as View, message
        )
    }

    override fun onItemsChanged(scrollToTop: Boolean) {
        // Jump to the first row only when an item was put at the top.
        if (scrollToTop && itemList != null) itemList!!.scrollToPosition(0)
        updateHeader()
    }

    /**
     * Starts a drag from a row touch. findViewHolderForAdapterPosition returns null for rows that
     * are not laid out, and then nothing happens.
     */
    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        val holder =
            if (itemList != null) itemList!!.findViewHolderForAdapterPosition(position) else null
        if (holder != null && itemTouchHelper != null) itemTouchHelper!!.startDrag(holder)
    }

    /**
     * Reached from EndlessScrollListener.onLoadMore. The presenter's shouldRefresh decides whether
     * another page is fetched, and the fetch itself goes through reloadItems to model.loadPage.
     */
    fun onPageEnd(page: Int) {
        // The 500 ms delay lets the scroll settle before the next page is fetched.
        if (model != null && model?.shouldRefresh() ?: false) handler.postDelayed({
            reloadItems()
        }, 500)
    }

    override fun onLeftClick() {
        close()
    }

    /**
     * Clears the search text before refreshing, so exitSearchMode reloads the unfiltered list.
     */
    override fun onCancel() {
        if (model != null) model?.searchText = ""
        refreshViews()
        exitSearchMode()
    }

    override fun onSearch(phrase: String) {
        if (model != null) model?.search(phrase)
    }

    /**
     * The option icon this reacts to is removed by updateHeader while the list is empty, so search
     * can be opened only when items exist.
     */
    override fun onOptionClick() {
        if (titleBar != null) titleBar!!.showSearch()
    }

    /**
     * The add button has two roles. In reorder mode setReorderMode gives it a close icon, and a
     * tap only leaves reorder mode; otherwise it toggles the FAB menu.
     */
    override fun onClick(view: View?) {
        if (view == addButton) {
            if (adapter != null && adapter!!.isSelectable) setReorderMode(false) else {
                // A tap on a closed menu opens it with the root options; a tap on an open menu
                // closes it.
                if (fabView != null && !fabView!!.isOpen) {
                    if (fabView != null) {
                        // The root options depend only on the container type, not on any selected
                        // row.
                        val options = ActionListPresenter.OptionsFactory.rootOptions(
                            activity, model?.container
                        )
                        fabView!!.showItems(options)
                    }
                } else if (fabView != null) fabView!!.collapse()
            }
        }
    }

    /**
     * Taps are ignored in reorder mode. For a playlist or schedule container it opens a proxy
     * intent carrying the row and the parent, each as a bundle. For any other type a tap does
     * nothing.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        if (this.adapter != null && this.adapter!!.isSelectable) return
        val item: ScheduleItem? = this.adapter?.getItem(position)
        if (item != null) {
            if (type == getString(R.string.key_playlist)) {
                val intent =
                    ScreenTimeManager.createProxyIntent(
                        activity,
                        51
                    )
                intent.putExtra(getString(R.string.key_item), item.toBundle(activity))
                intent.putExtra(
                    getString(R.string.key_parent),
                    (parentItem as Playlist).toBundle(activity)
                )
                activity.startActivity(intent)
            } else if (type == getString(R.string.key_schedule)) {
                val intent =
                    ScreenTimeManager.createProxyIntent(
                        activity,
                        52
                    )
                intent.putExtra(getString(R.string.key_item), item.toBundle(activity))
                intent.putExtra(
                    getString(R.string.key_parent),
                    (parentItem as Schedule).toBundle(activity)
                )
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Ignored in reorder mode. Otherwise it remembers the row and shows its options, built from
     * the item and the current itemCount. The option the user picks comes back through
     * onItemSelected.
     */
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean {
        if (this.adapter != null && this.adapter!!.isSelectable) return false
        this.selectedItem = this.adapter?.getItem(position)
        if (this.selectedItem != null && fabView != null) fabView!!.showItems(
            ActionListPresenter.OptionsFactory.itemOptions(
                activity,
                selectedItem!!, model?.itemCount ?: 0
            )
        )
        return true
    }

    /**
     * Dispatches a chosen FAB option. The screen, playlist and schedule options act on
     * selectedItem and do nothing when it is null. The three add options launch selectors whose
     * results arrive in onActivityResult, and none of them needs a selected row.
     */
    override fun onItemSelected(action: AccountUserAction) {
        if (action === AccountUserAction.ScreenSet) {
            if (selectedItem != null) ScreenTimeManager.startSetOnScreens(
                activity,
                selectedItem!!,
                getString(R.string.key_action),
                0
            )
        } else if (action === AccountUserAction.PlaylistAddTo) {
            if (selectedItem != null) ScreenTimeManager.startAddToPlaylist(
                activity,
                selectedItem!!,
                getString(R.string.key_action),
                0
            )
        } else if (action === AccountUserAction.ScheduleAddTo) {
            if (selectedItem != null) ScreenTimeManager.startAddToSchedule(
                activity,
                selectedItem!!,
                getString(R.string.key_action),
                0
            )
        } else if (action === AccountUserAction.ActionReorder) {
            setReorderMode(true)
        } else if (action === AccountUserAction.ActionEdit) {
            editAction()
        } else if (action === AccountUserAction.ActionRemove) {
            removeAction()
        } else if (action === AccountUserAction.ActionAddContent) ScreenTimeManager.startContentSelector(
            activity,
            "",
            addActionRequestCode
        ) else if (action === AccountUserAction.ActionAddPlugin) ScreenTimeManager.startPluginSelector(
            activity,
            getString(R.string.key_installed),
            pluginRequestCode
        ) else if (action === AccountUserAction.ActionAddPlaylist) ScreenTimeManager.startPlaylistSelector(
            activity,
            playlistRequestCode
        ) else if (action === AccountUserAction.ActionContentView) {
            openActionContent()
        } else if (action === AccountUserAction.ActionPluginSettings) {
            openPluginSettings()
        } else if (action === AccountUserAction.ActionPlaylistView) {
            openPlaylistItem()
        }
    }

    /**
     * Closes the controller itself and reports false to the caller.
     */
    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    /**
     * Rebuilds the empty-view title, the search icon and the status line from the presenter. In
     * the status format, the plural suffix is "s" unless exactly one item is present. Three loaded
     * items without search give (3, "s", low_loaded), and one found item gives (1, "", low_found).
     * The empty view is shown when itemCount is 0, while the icon and status line follow
     * isEmpty().
     */
    fun updateHeader() {
        if (emptyView != null) {
            var emptyHeader: String =
                if (model != null && model?.hasSearchText() ?: false) getString(R.string.no_actions_found) else getString(
                    R.string.no_actions_yet
                )
            // The title string is formatted with the container type; a null model or container
            // supplies an empty string instead.
            emptyHeader = java.lang.String.format(
                emptyHeader,
                if (model == null || model?.container == null) "" else model?.container
            )
            emptyView!!.setTitleText(emptyHeader)
        }
        if (emptyView != null) emptyView!!.setVisible(model != null && model?.itemCount == 0)
        // The search icon is removed while the list is empty and restored afterwards.
        if (titleBar != null) titleBar!!.setOption(if ((model != null) && model?.isEmpty() ?: false) null else ContextCompat.getDrawable(
            activity,
            R.drawable.ic_search_black_24dp
        ))
        if (statusText != null) statusText!!.visibility = if (model != null && model?.isEmpty() ?: false) View.GONE else View.VISIBLE
        if (statusText != null) statusText!!.text = java.lang.String.format(
            getString(R.string.format_actions_count),
            if (model != null) (model?.itemCount) else 0,
            if (model == null || model?.itemCount != 1) "s" else "",
            getString(if (model != null && model?.hasSearchText() ?: false) R.string.low_found else R.string.low_loaded)
        )
    }

    /**
     * Rebinds every row after the header update, since the caller may not know which rows changed.
     */
    fun refreshViews() {
        updateHeader()
        if (adapter != null) adapter!!.notifyDataSetChanged()
    }

    /* Show possible actions */
    fun deleteItem(selection: ScheduleItem) {
        val retrofit = NetworkConfig.retrofit
        val api = retrofit.create(
            ActionApi::class.java
        )
        val call = api.deleteAction(
            ScreenTimeManager.buildAuthHeaders(activity), selection.hash!!
        )
        val callback: ApiCallback<ResponseBody> = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                if (request != null && request.response != null) {
                    hideLoading()
                    model?.removeItem(selection)
                    // Tell the parent playlist or schedule that its actions changed
                    if (model?.container == getString(R.string.key_playlist)) {
                        // The event carries a new Playlist or Schedule with only the parent hash
                        // set.
                        val playlist = Playlist()
                        playlist.hash = model?.parent
                        EventMessage.post(EventMessage(1006, null, playlist))
                    } else if (model?.container == getString(R.string.key_schedule)) {
                        val schedule = Schedule()
                        schedule.hash = model?.parent
                        EventMessage.post(EventMessage(1006, null, schedule))
                    }
                    DialogHelper.showToast(
                        activity,
                        if (request.message == null) "" else request.message!!
                    )
                    return
                }
                val message = request?.message ?: getString(R.string.error_occurred)
                onError(request, message)
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }
        }
        // The delete request is stored in deleteCall so that onDestroy can cancel it.
        deleteCall = ApiRequest(activity, call, callback)
        deleteCall?.execute()
    }

    /**
     * Copies selectedItem into a local, so the confirm callback deletes the item that was selected
     * when the dialog opened, even if a later long press changes selectedItem.
     */
    fun removeAction() {
        val item = selectedItem
        if (item != null && item.hash != null) {
            DialogHelper.showConfirm(
                activity,
                getString(R.string.delete_action),
                getString(R.string.ask_delete_action)
            ) { confirmed: Boolean ->
                if (confirmed) deleteItem(
                    item
                )
            }
        }
    }

    /**
     * Returns silently unless both a selected row and a parent container exist. The parent is null
     * when type was neither playlist nor schedule.
     */
    fun editAction() {
        val item: ScheduleItem = selectedItem ?: return
        val parent = parentItem ?: return
        ScreenTimeManager.openChildEditor(
            activity,
            item,
            parent
        )
    }

    /**
     * Opens the content of the selected action. Its bundle goes in as the intent's top-level
     * extras rather than under one key.
     */
    fun openActionContent() {
        if (selectedItem != null && selectedItem?.content != null) {
            val intent =
                ScreenTimeManager.createProxyIntent(activity, 31)
            intent.putExtras(selectedItem!!.content!!.toBundle(activity))
            activity.startActivity(intent)
        }
    }

    /**
     * Opens the plugin of the selected action. The plugin fields are spread as extras, and the
     * whole action is added under the action key.
     */
    fun openPluginSettings() {
        val item = selectedItem
        if (item != null && item.plugin != null) {
            val intent =
                ScreenTimeManager.createProxyIntent(activity, 41)
            intent.putExtras(item.plugin!!.toBundle(activity))
            intent.putExtra(getString(R.string.key_action), item.toBundle(activity))
            activity.startActivity(intent)
        }
    }

    /**
     * Opens the playlist of the selected action, adding the type extra under the same key that
     * onCreate reads.
     */
    fun openPlaylistItem() {
        val item = selectedItem
        if (item != null && item.playlist != null) {
            val itemPar = item.playlist!!.toBundle(activity)
            itemPar.putString(getString(R.string.key_type), getString(R.string.key_playlist))
            val intent =
                ScreenTimeManager.createProxyIntent(activity, 50)
            intent.putExtras(itemPar)
            activity.startActivity(intent)
        }
    }
    /* ENDOF: Show possible actions */
    /* START interactions */
    fun setReorderMode(enable: Boolean) {
        if (adapter != null) adapter!!.setSelectableQuietly(enable)
        if (enable) {
            if (itemTouchHelper != null) itemTouchHelper!!.attachToRecyclerView(itemList)
            if (addButton != null) addButton!!.setImageResource(R.drawable.ic_close_black_24dp)
        } else {
            if (addButton != null) addButton!!.setImageResource(R.drawable.ic_add_black_24dp)
            if (itemTouchHelper != null) itemTouchHelper!!.attachToRecyclerView(null)
            if (adapter != null) adapter!!.notifyDataSetChanged()
        }
        if (adapter != null) adapter!!.setSelectable(enable)
    }

    /**
     * Both positions must map to items, and no reorder request may be pending. A drag over several
     * rows calls this once per step, so steps made while a request is in flight are dropped from
     * the server update.
     */
    fun moveItem(fromPos: Int, toPos: Int) {
        val reorderedItem1 = if (adapter != null) adapter!!.getItem(fromPos) else null
        val reorderedItem2 = if (adapter != null) adapter!!.getItem(toPos) else null
        if (reorderedItem1 == null || reorderedItem2 == null) return
        if (reorderCall != null) return
        if (adapter != null) adapter!!.moveItem(fromPos, toPos)
        // Each move is sent as it happens. The items were read before the adapter moved them, so
        // they are the rows originally at fromPos and toPos.
        sendReorder(fromPos, toPos, reorderedItem1, reorderedItem2)
    }

    /**
     * Sends the parent hash, the container type and both item hashes. A missing item hash is sent
     * as an empty string.
     */
    fun sendReorder(
        fromPos: Int,
        toPos: Int,
        reorderedItem1: ScheduleItem,
        reorderedItem2: ScheduleItem
    ) {
        val id1 = reorderedItem1.hash ?: ""
        val id2 = reorderedItem2.hash ?: ""
        val retrofit = NetworkConfig.retrofit
        val api = retrofit.create(
            ActionApi::class.java
        )
        val call = api.reorderActions(
            ScreenTimeManager.buildAuthHeaders(activity), hash, type, id1, id2
        )
        val callback: ApiCallback<ResponseBody> = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                // A call without a response is treated as a failure, so the adapter move is undone
                // there as well.
                if (request == null || request.response == null) {
                    val message = request?.message ?: getString(R.string.error_occurred)
                    onError(request, message)
                    return
                }
                hideLoading()
                DialogHelper.showToast(
                    activity,
                    request.message
                )
                // Clearing reorderCall lets moveItem accept the next drag step.
                if (reorderCall != null) reorderCall = null
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
                // Reverses the local move. A failed move from 2 to 3 calls moveItem(3, 2), which
                // puts the row back.
                if (adapter != null) adapter!!.moveItem(toPos, fromPos)
                if (reorderCall != null) reorderCall = null
            }
        }
        reorderCall = ApiRequest(activity, call, callback)
        reorderCall?.execute()
    }
    /* END INTERACTIONS */

    override fun onDestroy() {
        super.onDestroy()
        if (model != null) model?.release()
        if (reorderCall != null) reorderCall!!.cancel()
        reorderCall = null
        if (deleteCall != null) deleteCall!!.cancel()
        deleteCall = null
    }

    /* START ACTIVITY METHODS */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are used only when the picker returned RESULT_OK; a cancelled picker changes
        // nothing.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == addActionRequestCode) {
            // Each picker result becomes a new ScheduleItem with only the chosen content, plugin
            // or playlist set. That item then opens in the child editor under parentItem, so these
            // paths need a non-null parentItem. A result without a hash is ignored.
            val item = MediaItem.fromBundle(activity, data?.extras)
            if (item != null && item.hash != null) {
                val schedule = ScheduleItem()
                schedule.content = item
                ScreenTimeManager.openChildEditor(activity, schedule, parentItem!!)
            }
        } else if (requestCode == pluginRequestCode) {
            val plugin = AppInfo.fromBundle(activity, data?.extras)
            if (plugin != null && plugin.hash != null) {
                val schedule = ScheduleItem()
                schedule.plugin = plugin
                ScreenTimeManager.openChildEditor(activity, schedule, parentItem!!)
            }
        } else if (requestCode == playlistRequestCode) {
            val playlist = Playlist.PlaylistFactory.fromBundle(activity, data?.extras)
            if (playlist != null && playlist.hash != null) {
                val schedule = ScheduleItem()
                schedule.playlist = playlist
                ScreenTimeManager.openChildEditor(activity, schedule, parentItem!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshOnShow()
    }

    /**
     * Loads from the server only on a first show with no data: lastLoadTime 0 and itemCount 0.
     * Returning from another screen with items loaded just redraws.
     */
    fun refreshOnShow() {
        if (model != null && model?.lastLoadTime == 0L && model != null && model?.itemCount == 0) {
            refreshViews()
            if (model != null) model!!.refresh()
        } else refreshViews()
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Without the "list" permission the activity finishes before its layout is set, so every
        // view field stays null.
        if (!PermissionManager.isActionAllowed(activity, "list")) {
            activity.finish()
            return
        }
        activity.setContentView(R.layout.viewer_listing)
        // Missing hash or type extras become empty strings, so string comparisons with them still
        // work.
        hash = activity.intent.getStringExtra(getString(R.string.key_hash)) ?: ""
        type =
            if (activity.intent.getStringExtra(getString(R.string.key_type)) == null) "" else activity.intent.getStringExtra(
                getString(R.string.key_type)
            )!!
        // The type decides how the intent extras are decoded into the parent. Any other value
        // leaves parentItem null.
        if (type == getString(R.string.key_playlist)) parentItem =
            Playlist.PlaylistFactory.fromBundle(
                activity,
                activity.intent.extras
            ) else if (type == getString(R.string.key_schedule)) parentItem =
            Schedule.fromBundle(activity, activity.intent.extras)
        // Registering this controller as the listener routes the presenter's load callbacks here.
        // parent and container must be set before the first refresh, which happens in onResume
        // through refreshOnShow.
        model = ActionListPresenter(activity)
        model?.context = activity
        model?.listener = this
        model?.parent = hash
        model?.container = type
        adapter = ActionsAdapter(activity, model!!, true, this)
        layoutManager = LinearLayoutManager(activity)
        // The threshold of 5 and the limit of 1000 go straight to PagingScrollListener.
        scrollListener =
            EndlessScrollListener(this, layoutManager, 5, 1000)
        mainLayout = activity.findViewById(R.id.layoutMain)
        titleBar = activity.findViewById(R.id.titleBar)
        if (titleBar != null) titleBar!!.setLeft(
            ContextCompat.getDrawable(
                activity,
                R.drawable.ic_back_white_24dp
            )
        )
        if (titleBar != null) titleBar!!.setOnButtonListener(this)
        if (parentItem is Playlist) {
            if (titleBar != null) titleBar!!.setTitle((parentItem as Playlist).name)
        } else if (parentItem is Schedule) {
            if (titleBar != null) titleBar!!.setTitle((parentItem as Schedule).name)
        } else {
            if (titleBar != null) titleBar!!.setTitle(getString(R.string.actions))
        }
        emptyView = activity.findViewById(R.id.emptyView)
        if (emptyView != null) emptyView!!.setCenterImage(
            ContextCompat.getDrawable(
                activity,
                R.drawable.contents_empty
            )
        )
        // The initial title is formatted with type. updateHeader later rebuilds it from
        // model.container, which holds the same value.
        if (emptyView != null) emptyView!!.setTitleText(
            java.lang.String.format(
                getString(R.string.no_actions_yet),
                type
            )
        )
        if (emptyView != null) emptyView!!.setVisible(false)
        fabView = activity.findViewById(R.id.fabView)
        addButton = activity.findViewById(R.id.buttonAdd)
        statusText = activity.findViewById(R.id.textStatus)
        progressRing = activity.findViewById(R.id.progressRing)
        itemList = activity.findViewById(R.id.itemList)
        if (itemList != null) itemList!!.itemAnimator = DefaultItemAnimator()
        if (itemList != null) itemList!!.layoutManager = layoutManager
        if (itemList != null) itemList!!.adapter = adapter
        if (itemList != null) itemList!!.setHasFixedSize(true)
        if (itemList != null) itemList!!.addOnScrollListener(scrollListener!!)
        // The helper is created here but not attached. setReorderMode(true) attaches it when the
        // user chooses to reorder.
        itemTouchHelper = ItemTouchHelper(touchCallback)
        if (scrollListener != null) scrollListener!!.finishLoading()
        // At setup the adapter's item count is compared with 25. After loads the presenter's
        // pageSize is used instead.
        if (scrollListener != null) scrollListener!!.setAtTop(adapter!!.itemCount < 25)
        if (addButton != null) addButton!!.setOnClickListener(this)
        // Without the add permission the button starts hidden, and setAddButtonVisible never shows
        // it.
        if (addButton != null) addButton!!.visibility = if (!canAddAction()) View.GONE else View.VISIBLE
        if (fabView != null) fabView!!.setup(addButton, this)
        // The FAB menu starts hidden and opens from the add button, which setup links to it.
        if (fabView != null) fabView!!.visibility = View.GONE
        if (progressRing != null) progressRing!!.visibility = View.GONE
        // The adapter is handed to the presenter only after it has been built over that same
        // presenter.
        if (model != null) model?.adapter = adapter
        refreshViews()
    }

    /* END ACTIVITY METHODS */
    /* START REFRESH METHODS */
    fun exitSearchMode() {
        if (model != null) model?.refresh()
    }

    fun reloadItems() {
        if (model != null) model?.loadPage()
    }

    /**
     * Does nothing without the add permission. The button is made VISIBLE first so the fade can be
     * seen. Alpha then animates to 1 or 0 over 750 ms, and when hiding, the end action sets it to
     * GONE so it stops taking touches.
     */
    fun setAddButtonVisible(visible: Boolean = true) {
        if (!canAddAction()) return
        if (addButton != null) addButton!!.visibility = View.VISIBLE
        if (addButton != null) addButton!!.animate().setDuration(750).alpha(if (visible) 1.0f else 0.0f).withEndAction {
            if (addButton != null) addButton!!.setVisibility(if (visible) View.VISIBLE else View.GONE)
        }
    }

    fun canAddAction(): Boolean {
        return PermissionManager.isAllowed(activity, "actions", "add")
    }
    /* END REFRESH METHODS */

    class EndlessScrollListener(
        private val controller: ActionListController,
        manager: LinearLayoutManager?,
        threshold: Int,
        limit: Int
    ) : PagingScrollListener(manager, threshold, limit) {
        /**
         * Adapts the generic paging listener to this screen: load-more goes to onPageEnd, and
         * top-state changes are ignored.
         */
        override fun onLoadMore(page: Int) {
            controller.onPageEnd(page)
        }

        override fun onTopStateChanged(isAtTop: Boolean) {}
    }
}
