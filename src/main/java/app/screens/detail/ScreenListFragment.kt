/*
 * Shows the account's screens (DeviceStatus items) in a paged list and lets the user open, play,
 * sync or delete a screen from a floating menu raised by a long press. When its activity is a
 * ControllerSelector, the fragment acts as a picker instead. It either returns one or more chosen
 * screens as the activity result, or sends an item decoded from its arguments to the tapped
 * screen. Items come from a ScreenListPresenter that is kept in a companion field across view
 * recreation. onCreateView and onResume attach the presenter's context, listener and adapter, and
 * onDestroyView detaches them. The presenter then drives the loaders, empty view and status line
 * through the onLoad callbacks and onItemsChanged.
 */
package app.screens.detail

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
import app.ui.base.AccountUserAction
import app.ui.base.BaseFragment
import app.ui.base.ActionView
import app.core.EventMessage
import app.core.NetworkConfig
import app.device.status.DeviceStatus
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.controller.selector.ControllerSelector
import app.screen.adapter.ScreenAdapter
import app.screen.api.ScreenApi
import app.session.ScreenTimeManager
import app.ui.callbacks.ItemActionListener
import app.ui.callbacks.EndlessScrollListener as BaseEndlessScrollListener
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentNavigator
import app.util2.DialogHelper
import screens.presenter.ScreenListPresenter
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.EmptyView
import cloud.calderio.manager.android.controls.FABView
import cloud.calderio.manager.android.controls.TitleBar
import app.schedule.model.ScheduleItem as ActionItem
import app.screentime.model.MediaItem as ContentItem
import playlist.model.Playlist as PlaylistItem
import app.catalog.model.AppInfo as PluginItem
import app.schedule.model2.Schedule as ScheduleItem
import okhttp3.ResponseBody
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The host is handed straight to BaseFragment. The listener interfaces are all served by this one
 * object, so title bar, list, FAB, navigator and presenter events all land in the methods below.
 */
class ScreenListFragment(host: BackHandlingFragment) :
    BaseFragment(host),
    ItemActionListener,
    TitleBar.TitleBarListener,
    View.OnClickListener,
    ActionView,
    FABView.FABListener,
    FragmentNavigator.NavigatorListener {
    companion object {
        /**
         * Holds the presenter between view lifetimes so its items and lastLoadTime survive.
         * onCreateView reuses it when present, and onDestroyView leaves it in place with an
         * application context.
         */
        var sharedPresenter: ScreenListPresenter? = null
    }

    private var titleBar: TitleBar? = null
    private var mainLayout: FrameLayout? = null
    private var emptyView: EmptyView? = null
    private var fabView: FABView? = null
    private var addButton: ImageButton? = null
    private var statusText: TextView? = null
    private var itemList: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var adapter: ScreenAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var scrollListener: EndlessScrollListener? = null
    private var presenter: ScreenListPresenter? = null
    /**
     * Screen picked by the last long press. The menu actions (details, play, sync, delete) all
     * read it, so it must be set before onItemSelected runs.
     */
    private var selectedItem: DeviceStatus? = null
    /**
     * Kept only so onDestroyView can cancel an assignment still in flight; syncCall and deleteCall
     * below serve the same purpose for sync and delete.
     */
    private var actionCall: ApiRequest<ResponseBody>? = null
    private var syncCall: ApiRequest<ResponseBody>? = null
    private var deleteCall: ApiRequest<ResponseBody>? = null

    /**
     * Null for the normal list. It is true for a picker that returns screens. Otherwise it holds
     * one of the five item types decoded from the arguments, and a tap assigns that item to the
     * screen.
     */
    private var mode: Any? = null
    /**
     * Read from key_proxy_multiple. It turns the right title button into a confirm check and makes
     * taps toggle selection instead of returning at once.
     */
    private var multiSelect = false
    /**
     * Preselected screens from the picker arguments, passed to ScreenAdapter when it is built.
     */
    private val selectedItems: MutableList<DeviceStatus> = ArrayList()
    /**
     * The no-argument Handler binds to the creating thread's Looper. It is used only to delay page
     * loads.
     */
    private val handler = Handler()

    /**
     * Adapts the shared endless-scroll base to this fragment. The page index from onLoadMore goes
     * to loadMore, and top-state changes are ignored.
     */
    class EndlessScrollListener(
        private val vc: ScreenListFragment,
        manager: LinearLayoutManager?,
        visibleThreshold: Int,
        interval: Int
    ) : BaseEndlessScrollListener(manager, visibleThreshold, interval) {
        override fun onLoadMore(i: Int) {
            vc.loadMore(i)
        }

        override fun onTopStateChanged(atTop: Boolean) {}
    }

    /**
     * Picker arguments are parsed before any widget is set up, because the title, both title icons
     * and the add button all depend on mode and multiSelect.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        val view: View = inflater.inflate(R.layout.viewer_listing, container, false)
        fragment.setHasOptionsMenu(false)
        initNavigator(view, R.id.layoutStack, this)

        // Opened as a picker: the arguments name the item to assign and any preselected screens
        if (activityDelegate is ControllerSelector) {
            // Set before the setter is read, so a ControllerSelector with an unknown or missing
            // setter still acts as a screen-returning picker.
            mode = true
            val arguments = fragment.arguments
            val setter = arguments?.getString(context.getString(R.string.key_proxy_setter))

            if (arguments != null && setter != null) {
                if (setter == getString(R.string.key_content)) {
                    mode = ContentItem.fromBundle(activity, arguments)
                } else if (setter == getString(R.string.key_plugin)) {
                    mode = PluginItem.fromBundle(activity, arguments)
                } else if (setter == getString(R.string.key_action)) {
                    mode = ActionItem.fromBundle(activity, arguments)
                } else if (setter == getString(R.string.key_playlist)) {
                    mode = PlaylistItem.fromBundle(activity, arguments)
                } else if (setter == getString(R.string.key_schedule)) {
                    mode = ScheduleItem.fromBundle(activity, arguments)
                }
            }

            // Defaults to false when there are no arguments, giving a single-pick picker.
            multiSelect = arguments?.getBoolean(context.getString(R.string.key_proxy_multiple), false) ?: false

            // The preselection is cleared and refilled with null entries dropped. For example, a
            // decoded list of A, null, B leaves selectedItems as A, B.
            val screens = DeviceStatus.listFromString(activity, arguments?.getString(activity.getString(R.string.key_proxy_data)))

            if (screens != null) {
                selectedItems.clear()
                selectedItems.addAll(screens.filterNotNull())
            }
        }

        // A presenter kept from an earlier view is reused and re-pointed at this activity and
        // listener before the adapter is built around it.
        presenter = (sharedPresenter ?: ScreenListPresenter(activity))
        presenter?.context = activity
        presenter?.listener = this
        sharedPresenter = presenter

        adapter = ScreenAdapter(
            activity,
            presenter!!,
            selectedItems,
            this
        )
        layoutManager = LinearLayoutManager(activity)
        scrollListener = EndlessScrollListener(
            this,
            layoutManager,
            5,
            1000
        )

        mainLayout = view.findViewById(R.id.layoutMain)

        titleBar = view.findViewById(R.id.titleBar)
        // A picker shows select_screens or select_screen depending on multiSelect; the plain list
        // shows screens.
        titleBar?.setTitle(
            getString(
                if (mode != null) {
                    if (multiSelect) R.string.select_screens
                    else R.string.select_screen
                } else R.string.screens
            )
        )
        // The back icon pairs with onLeftClick cancelling the picker; the menu icon pairs with
        // posting event 300.
        titleBar?.setLeft(
            ContextCompat.getDrawable(
                activity,
                if (mode != null) R.drawable.ic_back_white_24dp
                else R.drawable.ic_menu_black_24dp
            )
        )
        // The check icon confirms a multi-selection in onRightClick; otherwise the button reloads.
        titleBar?.setRight(
            ContextCompat.getDrawable(
                activity,
                if (multiSelect) R.drawable.ic_check_black_24dp
                else R.drawable.ic_refresh_black_24dp
            )
        )
        titleBar?.setOnButtonListener(this)

        emptyView = view.findViewById(R.id.emptyView)
        emptyView?.setCenterImage(ContextCompat.getDrawable(activity, R.drawable.screens_empty))
        emptyView?.setVisible(false)

        fabView = view.findViewById(R.id.fabView)
        addButton = view.findViewById(R.id.buttonAdd)
        statusText = view.findViewById(R.id.textStatus)
        progressBar = view.findViewById(R.id.progressRing)

        itemList = view.findViewById(R.id.itemList)
        itemList?.setItemAnimator(DefaultItemAnimator())
        itemList?.setLayoutManager(layoutManager)
        itemList?.setAdapter(adapter)
        itemList?.setHasFixedSize(true)
        itemList?.addOnScrollListener(scrollListener!!)

        scrollListener?.finishLoading()
        // Uses the same below-25-items test as onLoadFinished. At this point the count comes from
        // the adapter, because nothing has loaded for this view yet.
        scrollListener?.setAtTop(adapter!!.itemCount < 25)

        addButton?.setOnClickListener(this)
        // The add button is hidden inside a picker and for users without the screens/add
        // permission.
        addButton?.visibility = if (mode != null || !canAddScreen()) View.GONE else View.VISIBLE

        fabView?.setup(addButton, this)
        fabView?.visibility = View.GONE
        progressBar?.visibility = View.GONE

        // Only after this assignment can the presenter reach the new adapter. refreshList then
        // updates the status line and rebinds the rows.
        presenter?.adapter = adapter

        refreshList()

        return view
    }

    /**
     * The presenter outlives this view through the companion field, so the view is detached, with
     * its adapter and activity, and its request cancelled to stop callbacks into destroyed widgets;
     * the three local calls are cancelled for the same reason.
     */
    override fun onDestroyView() {
        presenter?.listener = null
        presenter?.adapter = null
        // Swapped to the application context rather than cleared, so the surviving presenter never
        // keeps the destroyed activity.
        presenter?.context = activity.applicationContext
        presenter?.cancelRequest()

        actionCall?.cancel()
        actionCall = null

        syncCall?.cancel()
        syncCall = null

        deleteCall?.cancel()
        deleteCall = null
    }

    override fun onResume() {
        super.onResume()
        // A picker's list may have taken the shared presenter; it is re-pointed at this view.
        presenter?.context = activity
        presenter?.listener = this
        presenter?.adapter = adapter

        // A presenter that has never loaded and holds no items starts a reload. One that already
        // has data is only redrawn.
        if (presenter?.lastLoadTime == 0L && presenter?.itemCount == 0) {
            refreshList()
            presenter?.reload()
        } else {
            refreshList()
        }
    }

    /**
     * Closing the search drops the phrase in the presenter, redraws the list and clears the title
     * bar's search field.
     */
    override fun onCancel() {
        presenter?.clearSearch()
        refreshList()
        titleBar?.clear()
    }

    /**
     * A picker closes its activity with RESULT_CANCELED. The plain list only posts event 300.
     */
    override fun onLeftClick() {
        if (mode != null) {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        } else {
            EventMessage.post(EventMessage(300))
        }
    }

    /**
     * Confirming a multi-selection returns the adapter's selection as JSON under key_proxy_data
     * with RESULT_OK. An empty selection shows a toast and keeps the picker open. Outside
     * multi-select the button reloads the list.
     */
    override fun onRightClick() {
        if (multiSelect) {
            val selected = adapter?.selection

            if (selected != null && selected.size > 0) {
                val intent = Intent()
                intent.putExtra(
                    getString(R.string.key_proxy_data),
                    DeviceStatus.toJsonString(activity, selected)
                )

                activity.setResult(
                    Activity.RESULT_OK,
                    intent
                )
                activity.finish()
            } else {
                DialogHelper.showToast(activity, getString(R.string.no_screen_selected))
            }
        } else {
            refreshScreens()
        }
    }

    override fun onSearch(phrase: String) {
        presenter?.search(phrase)
    }

    override fun onOptionClick() {
        titleBar?.showSearch()
    }

    /**
     * There are three cases, chosen by mode. A null mode opens destination 21 with the screen's
     * bundle. A true mode picks or toggles screens. An item mode assigns that item, for example a
     * PlaylistItem held in mode and a tap on a screen with hash h leads to openItemAction(h). A
     * screen without a hash is ignored in that last case.
     */
    override fun onItemClick(
        adapter: RecyclerView.Adapter<*>?,
        view: View?,
        i: Int
    ) {
        val item: DeviceStatus? = presenter?.getItem(i)

        if (item != null) {
            if (mode == null) {
                goTo(21, item.toBundle(activity))
            } else if (mode == true) {
                if (multiSelect) {
                    // Tapping toggles the screen in the adapter's selection. refreshList then
                    // redraws the row marks and the "n selected" status.
                    if (this.adapter?.isSelected(item) == true) {
                        this.adapter?.removeItem(item)
                    } else {
                        this.adapter?.selectItem(item)
                    }

                    refreshList()
                } else {
                    // A single pick returns the screen's bundle as the result extras and closes
                    // the activity.
                    val intent = Intent()
                    intent.putExtras(item.toBundle(activity))

                    activity.setResult(
                        Activity.RESULT_OK,
                        intent
                    )
                    activity.finish()
                }
            } else {
                if (item.hash != null) {
                    openItemAction(item.hash!!)
                }
            }
        }
    }

    override fun onItemTouch(
        adapter: RecyclerView.Adapter<*>?,
        view: View?,
        i: Int
    ) {

    }

    /**
     * Long press only records the screen and rebuilds the floating menu for it; the menu's choice
     * later arrives in onItemSelected and acts on selectedItem.
     */
    override fun onItemLongClick(
        adapter: RecyclerView.Adapter<*>?,
        view: View?,
        i: Int
    ): Boolean {
        selectedItem = presenter?.getItem(i)

        if (selectedItem != null && fabView != null) {
            fabView?.showItems(ScreenListPresenter.buildMenu(activity, selectedItem!!))
        }

        return true
    }

    /**
     * The add button doubles as the FAB's toggle: an open menu is collapsed first, and only a
     * closed one opens proxy 60.
     */
    override fun onClick(view: View?) {
        if (view == addButton) {
            if (fabView != null && fabView?.isOpen == true) {
                fabView?.collapse()
            } else {
                ScreenTimeManager.openProxy(activity, 60)
            }
        }
    }

    /**
     * The add button is restored, all three loaders are cleared and the scroll listener is
     * re-armed before the list is redrawn. setAtTop gets true when fewer than 25 items are loaded,
     * for example with 12 items.
     */
    override fun onLoadFinished(scrollToTop: Boolean) {
        setAddButtonVisible()
        titleBar?.setProgressVisible(false)
        progressBar?.visibility = View.GONE
        scrollListener?.setAtTop((presenter?.itemCount ?: 0) < 25)
        scrollListener?.finishLoading()
        hideLoading()
        refreshList()

        if (scrollToTop) {
            itemList?.scrollToPosition(0)
        }
    }

    /**
     * Picks one of three indicators. With a search phrase, it is the title bar progress. With no
     * phrase and loading false, it is the full-screen loader. With loading true, set by
     * loadNextPage and refreshAfterPlay, it is the inline ring.
     */
    override fun onLoadStarted() {
        addButton?.visibility = View.GONE

        if (presenter != null && presenter!!.hasSearchText()) {
            titleBar?.setProgressVisible(true)
        } else {
            // Without a search phrase and no data load running, the full-screen loader is shown
            if ((presenter == null || presenter!!.searchText.isEmpty()) &&
                (presenter == null || !presenter!!.loading)
            ) {
                showLoading()
            } else {
                progressBar?.visibility = View.VISIBLE
            }
        }

        emptyView?.setVisible(false)
    }

    /**
     * Cleans up like onLoadFinished. The error then appears as a dialog when no search is active
     * and as a snackbar over the main layout otherwise, including when there is no presenter.
     */
    override fun onLoadFailed(error: String) {
        setAddButtonVisible()
        titleBar?.setProgressVisible(false)
        progressBar?.visibility = View.GONE
        scrollListener?.finishLoading()
        hideLoading()
        refreshList()

        if (presenter != null && presenter!!.searchText.isEmpty()) {
            DialogHelper.showMessage(activity, error)
        } else {
            DialogHelper.showSnackbar(mainLayout as View, error)
        }
    }

    /**
     * Only the status line and scroll position are updated here; the rows are refreshed through
     * the adapter the presenter holds.
     */
    override fun onItemsChanged(scrollToTop: Boolean) {
        if (scrollToTop) {
            itemList?.scrollToPosition(0)
        }

        updateStatus()
    }

    override fun onFragmentShown(fragment: Fragment?) {}

    override fun onFragmentHidden(fragment: Fragment?) {}

    /**
     * Request code 1020 is the one playScreen starts with. Only RESULT_OK triggers the reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1020 && resultCode == Activity.RESULT_OK) {
            refreshAfterPlay()
        }
    }

    /**
     * Loading is set before loadPage so onLoadStarted shows the inline ring rather than the
     * full-screen loader.
     */
    private fun loadNextPage() {
        presenter?.loading = true
        presenter?.loadPage()
    }

    /**
     * Needs the screens/mode permission. It opens proxy 63 with the selected screen's bundle under
     * key_screen, and the result comes back to onActivityResult as request 1020.
     */
    private fun playScreen() {
        if (!PermissionManager.isAllowed(
                context,
                "screens",
                "mode"
            )
        ) {
            return
        }

        if (selectedItem != null) {
            val intent = ScreenTimeManager.createProxyIntent(activity, 63)
            intent.putExtra(getString(R.string.key_screen), selectedItem!!.toBundle(activity))
            activity.startActivityForResult(intent, 1020)
        }
    }

    fun getSelectedItem(): DeviceStatus? = selectedItem
    fun getAddButton(): ImageButton? = addButton
    fun getPresenter(): ScreenListPresenter? = presenter

    private fun canAddScreen(): Boolean {
        return PermissionManager.isAllowed(
            context,
            "screens",
            "add"
        )
    }

    /**
     * Needs the screens/list permission and a screen with a hash. It then opens the same
     * destination 21 as a plain tap.
     */
    private fun showDetails() {
        if (!PermissionManager.isAllowed(
                context,
                "screens",
                "list"
            )
        ) {
            return
        }

        if (selectedItem?.hash != null) {
            goTo(21, selectedItem?.toBundle(activity))
        }
    }

    /**
     * The permission check uses isScreenAllowed with "delete". A yes answer deletes the screen
     * held in selectedItem when the dialog returns.
     */
    private fun confirmDelete() {
        if (!PermissionManager.isScreenAllowed(
                activity,
                "delete"
            )
        ) {
            return
        }

        if (selectedItem?.hash != null) {
            DialogHelper.showConfirm(
                activity,
                getString(R.string.delete_screen),
                getString(R.string.ask_delete_screen)
            ) { yes ->
                if (yes) {
                    deleteScreen(selectedItem!!)
                }
            }
        }
    }

    /**
     * The page index is not used. Each call before the end is reached posts one loadNextPage 500
     * ms later.
     */
    fun loadMore(i: Int) {
        if (presenter != null && !presenter!!.endReached) {
            handler.postDelayed({ loadNextPage() }, 500)
        }
    }

    /**
     * Differs from refreshScreens only by setting loading to true, so the reload after playing
     * shows the inline ring instead of the full-screen loader.
     */
    fun refreshAfterPlay() {
        presenter?.loading = true
        presenter?.reload()
    }

    fun refreshScreens() {
        presenter?.loading = false
        presenter?.reload()
    }

    /**
     * Needs the screens/edit permission. It sends key_sync with key_now for the selected screen.
     * On success it posts event 1003 carrying the screen rebuilt from the response's key_data
     * object.
     */
    private fun syncScreen() {
        if (!PermissionManager.isAllowed(
                context,
                "screens",
                "edit"
            )
        ) {
            return
        }

        if (selectedItem?.hash != null) {
            val service = NetworkConfig.retrofit.create(ScreenApi::class.java)
            val call = service.updateScreenData(ScreenTimeManager.buildAuthHeaders(activity), selectedItem?.hash!!, getString(R.string.key_sync), getString(R.string.key_now))

            syncCall = ApiRequest(
                activity,
                call,
                object : ApiCallback<ResponseBody> {
                    override fun onStart(request: ApiRequest<ResponseBody>?) {
                        showLoading()
                    }

                    override fun onSuccess(
                        request: ApiRequest<ResponseBody>?,
                        result: ResponseBody?
                    ) {
                        // A success with no parsed response is routed to onError, with the request
                        // message or error_occurred, so the loader is still hidden and a message
                        // shown.
                        if (request?.response != null) {
                            hideLoading()
                            EventMessage.post(
                                EventMessage(
                                    1003,
                                    null,
                                    DeviceStatus.fromJson(
                                        activity,
                                        request.response?.optJSONObject(getString(R.string.key_data))
                                    )
                                )
                            )
                            DialogHelper.showToast(
                                activity,
                                request.message
                            )
                        } else {
                            onError(request, request?.message ?: getString(R.string.error_occurred))
                        }
                    }

                    override fun onError(request: ApiRequest<ResponseBody>?, error: String) {
                        hideLoading()
                        DialogHelper.showMessage(activity, error)
                    }
                })
            syncCall?.execute()
        }
    }

    private fun deleteScreen(status: DeviceStatus) {
        val service = NetworkConfig.retrofit.create(ScreenApi::class.java)
        // The hash is forced non-null; the only caller, confirmDelete, checks the selected
        // screen's hash before asking.
        val call = service.deleteScreen(ScreenTimeManager.buildAuthHeaders(activity), status.hash!!)
        deleteCall = ApiRequest(
            activity,
            call,
            object : ApiCallback<ResponseBody> {
                override fun onStart(request: ApiRequest<ResponseBody>?) {
                    showLoading()
                }

                override fun onSuccess(
                    request: ApiRequest<ResponseBody>?,
                    result: ResponseBody?
                ) {
                    if (request?.response != null) {
                        hideLoading()
                        // The deleted screen is removed from the presenter's list directly,
                        // without reloading the page.
                        presenter?.removeItem(status)
                        DialogHelper.showToast(
                            activity,
                            request.message
                        )
                    } else {
                        onError(request, request?.message ?: getString(R.string.error_occurred))
                    }
                }

                override fun onError(request: ApiRequest<ResponseBody>?, error: String) {
                    hideLoading()
                    DialogHelper.showMessage(activity, error)
                }
            })
        deleteCall?.execute()
    }

    /**
     * Only the four screen menu actions are handled; any other action is ignored.
     */
    override fun onItemSelected(type: AccountUserAction) {
        when (type) {
            AccountUserAction.ScreenDetails -> showDetails()
            AccountUserAction.ScreenPlaying -> playScreen()
            AccountUserAction.ScreenSync -> syncScreen()
            AccountUserAction.ScreenDelete -> confirmDelete()
            else -> return
        }
    }

    /**
     * The screenHash parameter is the target screen's hash; the current mode supplies the assigned
     * item's type and hash. A plain true mode or null reaches the unknown-mode message and sends
     * nothing.
     */
    fun openItemAction(screenHash: String) {
        // The LinkedHashMap keeps key_item ahead of key_mode in the request body. The local mode
        // shadows the field, which is why the field is read as this.mode. For example, a
        // ScheduleItem with hash s1 sends key_item s1 and key_mode key_schedule; a null hash is
        // sent as an empty string.
        val data: MutableMap<String, String> = LinkedHashMap()
        var mode = ""
        var model: String? = ""

        if (this.mode is ContentItem) {
            mode = getString(R.string.key_content)
            model =
                (this.mode as ContentItem).hash

        } else if (this.mode is PluginItem) {
            mode = getString(R.string.key_plugin)
            model =
                (this.mode as PluginItem).hash

        } else if (this.mode is ActionItem) {
            mode = getString(R.string.key_action)
            model =
                (this.mode as ActionItem).hash

        } else if (this.mode is PlaylistItem) {
            mode = getString(R.string.key_playlist)
            model =
                (this.mode as PlaylistItem).hash

        } else if (this.mode is ScheduleItem) {
            mode = getString(R.string.key_schedule)
            model =
                (this.mode as ScheduleItem).hash

        } else {
            DialogHelper.showMessage(activity, getString(R.string.err_unkown_screen_mode))
            return
        }

        data[getString(R.string.key_item)] = model ?: ""
        data[getString(R.string.key_mode)] = mode

        val service = NetworkConfig.retrofit.create(ScreenApi::class.java)
        val call = service.setScreenMode(ScreenTimeManager.buildAuthHeaders(activity), screenHash, data)
        actionCall = ApiRequest(
            activity,
            call,
            object : ApiCallback<ResponseBody> {
                override fun onStart(request: ApiRequest<ResponseBody>?) {
                    showLoading()
                }

                override fun onSuccess(
                    request: ApiRequest<ResponseBody>?,
                    result: ResponseBody?
                ) {
                    if (request?.response != null) {
                        hideLoading()
                        EventMessage.post(
                            EventMessage(
                                1003,
                                null,
                                DeviceStatus.fromJson(
                                    activity,
                                    request.response?.optJSONObject(getString(R.string.key_data))
                                )
                            )
                        )
                        DialogHelper.showToast(
                            activity,
                            request.message
                        )
                        // After a successful assignment the event 1003 update is posted and the
                        // picker activity closes.
                        activity.finish()
                    } else {
                        onError(request, request?.message ?: getString(R.string.error_occurred))
                    }
                }

                override fun onError(
                    request: ApiRequest<ResponseBody>?,
                    error: String
                ) {
                    hideLoading()
                    DialogHelper.showMessage(activity, error)
                }
            })
        actionCall?.execute()
    }

    /**
     * Without the screens/add permission it returns at once, leaving the button as onLoadStarted
     * set it, hidden. In a picker the button stays hidden. Otherwise it is made visible, then
     * faded over 750 ms to full or zero alpha, and its final visibility is set when the fade ends.
     */
    private fun setAddButtonVisible(visible: Boolean = true) {
        if (!canAddScreen()) {
            return
        }

        if (mode != null) {
            addButton?.visibility = View.GONE
        } else {
            addButton?.visibility = View.VISIBLE
            addButton?.animate()?.setDuration(750)?.alpha((if (visible) 1 else 0).toFloat())
                ?.withEndAction { addButton?.visibility = if (visible) View.VISIBLE else View.GONE }
        }
    }

    /**
     * While searching, the search icon and status line are hidden and the empty view reads
     * no_screen_found instead of no_screens_yet. The empty view shows only when the presenter
     * reports zero items, so a missing presenter leaves it hidden.
     */
    private fun updateStatus() {
        emptyView?.setTitleText(
            getString(
                if (presenter?.hasSearchText() == true) R.string.no_screen_found
                else R.string.no_screens_yet
            )
        )
        emptyView?.setVisible(presenter?.itemCount == 0)
        titleBar?.setOption(
            if (presenter?.hasSearchText() == true) null
            else ContextCompat.getDrawable(activity, R.drawable.ic_search_black_24dp)
        )
        statusText?.setVisibility(if (presenter?.hasSearchText() == true) View.GONE else View.VISIBLE)

        val selectedSize = adapter?.selection?.size ?: 0

        // With a multi-selection the line counts selected screens: one selected gives 1 and
        // screen, three give 3 and screens.
        if (multiSelect && selectedSize > 0) {
            statusText?.setText(
                String.format(
                    getString(R.string.format_d_s_selected), selectedSize, getString(
                        if (selectedSize == 1) R.string.screen else R.string.screens
                    ).lowercase(Locale.getDefault())
                )
            )
        } else {
            // Otherwise it counts loaded items with found or available. For example, 3 items with
            // no search give 3, screens and low_available.
            statusText?.setText(
                String.format(
                    getString(R.string.format_d_s_s),
                    presenter?.itemCount ?: 0,
                    getString(if (presenter?.itemCount == 1) R.string.screen else R.string.screens).lowercase(
                        Locale.getDefault()
                    ),
                    getString(
                        if (presenter?.hasSearchText() == true) R.string.low_found
                        else R.string.low_available
                    )
                )
            )
        }
    }

    /**
     * The status is rebuilt before notifyDataSetChanged, and the full rebind is what redraws the
     * selection marks after a toggle.
     */
    private fun refreshList() {
        updateStatus()
        adapter?.notifyDataSetChanged()
    }
}
