/*
 * Shows a paged list of schedules and lets the user open, edit, delete or push a schedule to
 * screens, or, when the hosting activity is a ControllerSelector, pick one. In picker mode a tap
 * either returns the schedule as the activity result or, when the arguments carried a content,
 * plugin, action or playlist, opens a child editor that pairs that source with the tapped
 * schedule. onCreateView must run first, because it builds the views, the adapter, the scroll
 * listener and the presenter, reusing a presenter kept in the companion object. The screen
 * registers itself as the presenter's listener, and the load callbacks keep the title bar,
 * progress views, empty view, counts and add button in step. Scrolling near the end reaches
 * loadMoreSchedules through ScheduleScrollListener.
 */
package cloud.calderio.manager.android.modules.schedules.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.EventMessage
import app.core.NetworkConfig
import app.ui.callbacks.EndlessScrollListener
import app.ui.callbacks.ItemActionListener
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentNavigator
import cloud.calderio.manager.android.R
import app.session.ScreenTimeManager
import app.ui.base.AccountUserAction
import app.ui.base.ActionView
import app.ui.base.BaseFragment
import cloud.calderio.manager.android.controls.EmptyView
import cloud.calderio.manager.android.controls.FABView
import cloud.calderio.manager.android.controls.TitleBar
import app.schedule.model.ScheduleItem as ActionItem
import app.screentime.model.MediaItem as ContentItem
import app.controller.selector.ControllerSelector
import playlist.model.Playlist as PlaylistItem
import app.catalog.model.AppInfo as PluginItem
import modules.schedules.adapter.ScheduleAdapter
import modules.schedules.api.ScheduleApi
import app.schedule.model2.Schedule
import modules.schedules.presenter.SchedulesPresenter
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.util2.DialogHelper
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * One object acts as the item, title bar, click, FAB, presenter and navigator listener, so every
 * callback of the screen lands here and shares the fields below.
 */
class ViewerSchedules(back: BackHandlingFragment) : BaseFragment(back), ItemActionListener, TitleBar.TitleBarListener,
    View.OnClickListener, ActionView, FABView.FABListener, FragmentNavigator.NavigatorListener {
    var mainLayout: FrameLayout? = null
    var titleBar: TitleBar? = null
    var emptyView: EmptyView? = null
    var itemList: RecyclerView? = null
    var statusText: TextView? = null
    var progressRing: ProgressBar? = null
    var addButton: ImageButton? = null
    var fab: FABView? = null
    var adapter: ScheduleAdapter? = null
    var layoutManager: LinearLayoutManager? = null
    var scrollListener: ScheduleScrollListener? = null
    var presenter: SchedulesPresenter? = null
    /**
     * Set on each long press and read later by onItemSelected, so an action always applies to the
     * most recently long-pressed row.
     */
    var selectedItem: Schedule? = null
    var request: ApiRequest<ResponseBody>? = null
    /**
     * Null means normal listing mode. The Boolean true means a picker that returns the tapped
     * schedule. Any other value is the source item parsed from the arguments.
     */
    var pickedSource: Any? = null
    /**
     * The Handler is built with no argument when this object is constructed, so it posts to that
     * thread's looper; it only delays reloads.
     */
    private val handler = Handler()

    /**
     * Re-checked on every read, and requireContext throws if the fragment is not attached, so read
     * it only while the view exists.
     */
    private val canAddSchedule: Boolean
        get() = PermissionManager.isAllowed(
            fragment.requireContext(),
            "schedules",
            "add"
        )

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.viewer_listing, parent, false)
        fragment.setHasOptionsMenu(false)
        initNavigator(rootView, R.id.layoutStack, this)
        // Handle source picker mode (when launched for result)
        if (activityDelegate is ControllerSelector) {
            // This default is replaced only when the setter string matches one of the four keys; a
            // missing or unknown setter leaves true, so a tap returns the schedule itself.
            pickedSource = true
            val args: Bundle? = fragment.arguments
            val setter: String? = args?.getString(fragment.requireContext().getString(R.string.key_proxy_setter))
            if (setter != null) {
                if (setter == getString(R.string.key_content)) {
                    pickedSource = ContentItem.fromBundle(fragment.requireActivity(), args)
                } else if (setter == getString(R.string.key_plugin)) {
                    pickedSource = PluginItem.fromBundle(fragment.requireActivity(), args)
                } else if (setter == getString(R.string.key_action)) {
                    pickedSource = ActionItem.fromBundle(fragment.requireActivity(), args)
                } else if (setter == getString(R.string.key_playlist)) {
                    pickedSource = PlaylistItem.fromBundle(fragment.requireActivity(), args)
                }
            }
        }

        // Reuse presenter to preserve state
        presenter = if (sharedPresenter != null) sharedPresenter else SchedulesPresenter(
            fragment.requireActivity()
        )
        // A reused presenter may still hold the previous activity, so its context and listener are
        // reset to this instance each time.
        presenter?.context = fragment.requireActivity()
        presenter?.listener = this
        // Stored so that the next creation of this screen finds the same presenter with its loaded
        // items and search state.
        sharedPresenter = presenter

        // Setup adapter and scroll listener
        adapter = ScheduleAdapter(fragment.requireActivity(), presenter!!, this)
        layoutManager = LinearLayoutManager(fragment.requireActivity())
        scrollListener = ScheduleScrollListener(this, layoutManager, 5, 1000)

        // Find views
        mainLayout = rootView.findViewById(R.id.layoutMain)
        titleBar = rootView.findViewById(R.id.titleBar)
        titleBar?.setTitle(
            getString(
                if (pickedSource == null) R.string.schedules else R.string.select_schedule
            )
        )
        // The menu icon matches the event post in onLeftClick, and the back icon matches the
        // cancel-and-finish path used in picker mode.
        titleBar?.setLeft(
            ContextCompat.getDrawable(
                fragment.requireActivity(),
                if (pickedSource == null) R.drawable.ic_menu_black_24dp else R.drawable.ic_back_white_24dp
            )
        )
        titleBar?.setOnButtonListener(this)

        emptyView = rootView.findViewById(R.id.emptyView)
        emptyView?.setCenterImage(
            ContextCompat.getDrawable(
                fragment.requireActivity(),
                R.drawable.schedules_empty
            )
        )
        emptyView?.setVisible(false)

        fab = rootView.findViewById(R.id.fabView)
        addButton = rootView.findViewById(R.id.buttonAdd)
        statusText = rootView.findViewById(R.id.textStatus)
        progressRing = rootView.findViewById(R.id.progressRing)

        itemList = rootView.findViewById(R.id.itemList)
        itemList?.setItemAnimator(DefaultItemAnimator())
        itemList?.setLayoutManager(layoutManager)
        itemList?.setAdapter(adapter)
        itemList?.setHasFixedSize(true)
        itemList?.addOnScrollListener(scrollListener!!)

        scrollListener?.finishLoading()
        // With fewer than 25 items the list counts as at the top, the same threshold applied to
        // the page size in onLoadFinished.
        scrollListener?.setAtTop(adapter!!.itemCount < 25)

        addButton?.setOnClickListener(this)
        // Hidden in picker mode or without the add permission; updateAddButton applies the same
        // two conditions later.
        addButton?.setVisibility(if (pickedSource != null || !canAddSchedule) View.GONE else View.VISIBLE)
        fab?.setup(addButton, this)
        // The FAB stays hidden until a long press in normal mode fills it with actions.
        fab?.setVisibility(View.GONE)
        progressRing?.setVisibility(View.GONE)
        // onStop clears the presenter's adapter, so it is attached again on every view creation
        // before the first refresh.
        presenter?.attachAdapter(adapter)
        refreshList()
        return rootView
    }

    /**
     * Detaches the adapter and cancels both the presenter's request and any pending delete, so no
     * callback touches the views after the fragment stops.
     */
    override fun onStop() {
        presenter?.adapter = null
        presenter?.cancelRequest()
        request?.cancel()
    }

    override fun onResume() {
        super.onResume()
        val aPresenter: SchedulesPresenter? = presenter
        // Both branches refresh. Only a presenter that has never loaded (lastLoadTime 0) and holds
        // no items also gets clearSearch after the refresh.
        if (aPresenter != null && aPresenter.lastLoadTime == 0L && aPresenter.itemCount == 0) {
            refreshList()
            aPresenter.clearSearch()
        } else {
            refreshList()
        }
    }

    /**
     * A schedule without a hash never gets the dialog, so the non-null assertion in deleteSchedule
     * is reached only with a hash present.
     */
    private fun confirmDeleteSchedule(item: Schedule) {
        val hash: String? = item.hash
        if (hash != null) {
            DialogHelper.showConfirm(
                fragment.requireActivity(),
                getString(R.string.delete_schedule),
                getString(R.string.ask_delete_schedule)
            ) { remove ->
                if (remove) deleteSchedule(item)
            }
        }
    }

    private fun deleteSchedule(item: Schedule) {
        val aActivity: Activity = fragment.requireActivity()
        val api: ScheduleApi = NetworkConfig.retrofit.create(ScheduleApi::class.java)
        val call: Call<ResponseBody>? =
            api.deleteSchedule(ScreenTimeManager.buildAuthHeaders(fragment.requireActivity()), item.hash!!)
        // Kept in a field so onStop can cancel it; a second delete replaces the reference, and
        // only the newest request can then be cancelled.
        request =
            ApiRequest<ResponseBody>(aActivity, call, object : ApiCallback<ResponseBody> {
                override fun onStart(apiRequest: ApiRequest<ResponseBody>?) {
                    showLoading()
                }

                override fun onSuccess(apiRequest: ApiRequest<ResponseBody>?, result: ResponseBody?) {
                    // A success whose request has no response goes to onError, with the request's
                    // message or the generic error text.
                    if (apiRequest?.response != null) {
                        hideLoading()
                        // The item leaves the list only after the server answered, and the
                        // server's message is shown afterwards.
                        presenter?.removeItem(item)
                        DialogHelper.showMessage(fragment.requireActivity(), apiRequest.message)
                    } else onError(apiRequest, apiRequest?.message ?: getString(R.string.error_occurred))
                }

                override fun onError(apiRequest: ApiRequest<ResponseBody>?, message: String) {
                    hideLoading()
                    DialogHelper.showMessage(fragment.requireActivity(), message)
                }
            })
        request?.execute()
    }

    /**
     * Setting loading first matters: onLoadStarted checks it to show the progress ring instead of
     * the blocking dialog when the cursor is empty.
     */
    fun reloadSchedules() {
        val presenter2: SchedulesPresenter = presenter ?: return
        presenter2.loading = true
        presenter2.loadPage()
    }

    /**
     * The page number is ignored. A load happens only if the presenter reports shouldRefresh, and
     * it starts 500 ms later on the handler.
     */
    fun loadMoreSchedules(page: Int) {
        val presenter2: SchedulesPresenter? = presenter
        if (presenter2 != null && presenter2.shouldRefresh()) {
            handler.postDelayed({ reloadSchedules() }, 500L)
        }
    }

    /**
     * Reached from the title bar's right button; it clears the loading flag and then the search.
     */
    fun resetLoadState() {
        val presenter2: SchedulesPresenter = presenter ?: return
        presenter2.loading = false
        presenter2.clearSearch()
    }

    /**
     * Updates the status views first, then makes the adapter rebind every row from the presenter's
     * current items.
     */
    fun refreshList() {
        updateStatusViews()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Example: with 1 item and no search the count reads with 1, an empty suffix and the loaded
     * word; with 3 items the suffix becomes "s". The search option and the count line are hidden
     * while the presenter reports isEmpty.
     */
    fun updateStatusViews() {
        emptyView?.setTitleText(
            getString(
                if (presenter?.hasSearchText() == true) R.string.no_schedule_found else R.string.no_schedules_yet
            )
        )
        emptyView?.setVisible(presenter != null && presenter?.itemCount == 0)
        titleBar?.setOption(
            if (presenter != null && presenter?.isEmpty() == true) null else ContextCompat.getDrawable(
                fragment.requireActivity(),
                R.drawable.ic_search_black_24dp
            )
        )
        statusText?.setVisibility(if (presenter != null && presenter?.isEmpty() == true) View.GONE else View.VISIBLE)
        statusText
            ?.text = String.format(
            getString(R.string.format_schedules_count),
            *arrayOf(
                presenter?.itemCount ?: 0,
                if (presenter != null && presenter?.itemCount == 1) "" else "s",
                getString(if (presenter?.hasSearchText() == true) R.string.low_found else R.string.low_loaded)
            )
        )
    }

    /**
     * With load true the button fades to alpha 1 over 750 ms; with false it fades to 0 and then
     * becomes GONE. Without permission it returns early, so the GONE set by onLoadStarted stays.
     */
    fun updateAddButton(load: Boolean = true) {
        if (!canAddSchedule) return
        if (pickedSource != null) {
            addButton?.setVisibility(View.GONE)
            return
        }
        addButton?.setVisibility(View.VISIBLE)
        addButton?.animate()
            ?.setDuration(750L)
            ?.alpha(if (load) 1.0f else 0.0f)
            ?.withEndAction(Runnable {
                addButton?.setVisibility(if (load) View.VISIBLE else View.GONE)
            })
    }

    /**
     * In normal mode it posts an EventMessage with code 300. In picker mode it ends the activity
     * with RESULT_CANCELED and no data.
     */
    override fun onLeftClick() {
        if (pickedSource == null) {
            EventMessage.post(EventMessage(300))
        } else {
            fragment.requireActivity().setResult(Activity.RESULT_CANCELED)
            fragment.requireActivity().finish()
        }
    }

    /**
     * Reached from the title bar's right button; see resetLoadState.
     */
    override fun onRightClick() {
        resetLoadState()
    }

    /**
     * Only clears the phrase and redraws. No page is requested, so rows already held by the
     * presenter are shown again.
     */
    override fun onCancel() {
        presenter?.searchText = ""
        refreshList()
    }

    /**
     * selectedItem is set even in picker mode, but the FAB actions open only in normal mode.
     * Returning true consumes the long press.
     */
    override fun onItemLongClick(parent: RecyclerView.Adapter<*>?, itemView: View?, position: Int): Boolean {
        selectedItem = adapter?.getItem(position)
        if (selectedItem != null && pickedSource == null) fab?.showItems(
            SchedulesPresenter.buildActions(
                fragment.requireActivity()
            )
        )
        return true
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {}
    /**
     * Edit and Delete act on selectedItem. Edit opens destination 61 with the schedule's bundle,
     * the same destination the add button opens without one. ScreenSet hands the schedule to
     * ScreenTimeManager with 0.
     */
    override fun onItemSelected(type: AccountUserAction) {
        if (type == AccountUserAction.ScheduleEdit) {
            val selected: Schedule? = selectedItem
            if (selected != null) {
                goTo(61, selected.toBundle(fragment.requireActivity()))
            }
        } else if (type == AccountUserAction.ScheduleDelete) {
            val selected: Schedule? = selectedItem
            if (selected != null) {
                confirmDeleteSchedule(selected)
            }
        } else if (type == AccountUserAction.ScreenSet) {
            val currentItem: Schedule? = selectedItem
            if (currentItem != null) {
                ScreenTimeManager
                    .startSetOnScreens(
                        fragment.requireActivity(),
                        currentItem,
                        getString(R.string.key_schedule),
                        0
                    )
            }
        }
    }

    /**
     * The error appears as a dialog when the cursor is empty and as a snackbar otherwise, including
     * when there is no cursor at all.
     */
    override fun onLoadFailed(error: String) {
        // Resets the same views as onLoadFinished but leaves the top state and scroll position as
        // they were.
        updateAddButton()
        titleBar?.setProgressVisible(false)
        progressRing?.setVisibility(View.GONE)
        scrollListener?.finishLoading()
        hideLoading()
        refreshList()
        val cursor: CharSequence? = presenter?.cursor
        if (cursor != null && cursor.isEmpty()) {
            DialogHelper.showMessage(fragment.requireActivity(), error)
        } else {
            DialogHelper.showSnackbar(mainLayout as View, error)
        }
    }

    override fun onOptionClick() {
        titleBar?.showSearch()
    }

    override fun onSearch(phrase: String) {
        presenter?.search(phrase)
    }

    override fun onItemClick(parent: RecyclerView.Adapter<*>?, itemView: View?, position: Int) {
        // A position with no item ends the tap silently.
        val schedule: Schedule = adapter?.getItem(position) ?: return
        if (pickedSource == null) {
            val bundle: Bundle = schedule.toBundle(fragment.requireActivity())
            bundle.putString(
                getString(R.string.key_type),
                getString(R.string.key_schedule)
            )
            val intent = ScreenTimeManager.createProxyIntent(fragment.requireActivity(), 50)
            intent.putExtras(bundle)
            fragment.requireActivity().startActivity(intent)
        } else if (pickedSource == true) {
            val data = Intent()
            data.putExtras(schedule.toBundle(fragment.requireActivity()))
            fragment.requireActivity().setResult(Activity.RESULT_OK, data)
            fragment.requireActivity().finish()
        } else {
            // In source mode a schedule without a hash is ignored and the picker stays open.
            if (schedule.hash == null) return
            // For a content, plugin or playlist source only one field of the new entry is set; for
            // an action source all three are copied across, including nulls.
            val anAction = ActionItem()
            if (pickedSource is ContentItem) anAction.content = pickedSource as ContentItem else if (pickedSource is PluginItem) anAction.plugin =
                pickedSource as PluginItem
            else if (pickedSource is PlaylistItem) anAction.playlist = pickedSource as PlaylistItem
            // An entry of another list brings what it plays
            else if (pickedSource is ActionItem) (pickedSource as ActionItem).let { anAction.content = it.content; anAction.plugin = it.plugin; anAction.playlist = it.playlist }
            ScreenTimeManager.openChildEditor(fragment.requireActivity(), anAction, schedule)
            fragment.requireActivity().finish()
        }
    }

    /**
     * Example: pageSize 10 gives setAtTop(true), while 25 or more gives false; a missing presenter
     * counts as 0, so true.
     */
    override fun onLoadFinished(scrollToTop: Boolean) {
        updateAddButton()
        titleBar?.setProgressVisible(false)
        progressRing?.setVisibility(View.GONE)
        scrollListener?.setAtTop(
            (presenter?.pageSize ?: 0) < 25
        )
        scrollListener?.finishLoading()
        hideLoading()
        refreshList()
        // Jumps back to the first row only when asked, as after a first page.
        if (scrollToTop) itemList?.scrollToPosition(0)
    }

    /**
     * Unlike refreshList, this does not notify the adapter; it only moves the scroll position and
     * redraws the status views.
     */
    override fun onItemsChanged(scrollToTop: Boolean) {
        // Scrolls to the first row only when an item was put at the top.
        if (scrollToTop) itemList?.scrollToPosition(0)
        updateStatusViews()
    }

    /**
     * Forwards the load-more signal to loadMoreSchedules and ignores changes of the top state.
     */
    class ScheduleScrollListener(
        val fragment: ViewerSchedules,
        layoutManager: LinearLayoutManager?,
        loadSpace: Int,
        throttleMillis: Int
    ) : EndlessScrollListener(
        layoutManager,
        loadSpace,
        throttleMillis
    ) {
        override fun onLoadMore(page: Int) {
            fragment.loadMoreSchedules(page)
        }

        override fun onTopStateChanged(atTop: Boolean) {}
    }

    /**
     * A search in progress shows title bar progress; an empty cursor with nothing loading gets a
     * blocking dialog; anything else shows the progress ring.
     */
    override fun onLoadStarted() {
        // The add button comes back only through updateAddButton in onLoadFinished or
        // onLoadFailed.
        addButton?.setVisibility(View.GONE)
        val presenter2: SchedulesPresenter? = presenter
        val usingRefresh: Boolean = presenter2 != null && presenter2.hasSearchText()
        if (usingRefresh) {
            titleBar?.setProgressVisible(true)
        } else {
            val cursor: CharSequence? = presenter2?.cursor
            // Example: with a null cursor and loading false the blocking dialog appears; after
            // reloadSchedules sets loading true, the same null cursor shows only the ring.
            if ((cursor == null || cursor.isEmpty()) && (presenter2 == null || !presenter2.loading)) {
                showLoading()
            } else {
                progressRing?.setVisibility(View.VISIBLE)
            }
        }
        emptyView?.setVisible(false)
    }

    /**
     * Adds nothing to the saved state; the list survives through the shared presenter instead.
     */
    override fun onSaveState(savedState: Bundle?) {
        super.onSaveState(savedState)
    }

    /**
     * A tap on the add button while the FAB is open only collapses it; otherwise it opens
     * destination 61 with no bundle.
     */
    override fun onClick(view: View?) {
        if (view == addButton) {
            if (fab != null && fab?.isOpen == true) {
                fab?.collapse()
            } else {
                goTo(61)
            }
        }
    }

    override fun onFragmentShown(fragment: Fragment?) {}
    override fun onFragmentHidden(fragment: Fragment?) {}
    /**
     * Returning false means this screen never consumes a back press itself.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    companion object {
        /**
         * Outlives every instance, so the last presenter, together with the activity it was last
         * given, stays referenced after the screen is gone.
         */
        var sharedPresenter: SchedulesPresenter? = null
    }
}
