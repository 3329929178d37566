/*
 * Shows a paged, searchable list of plugins and, when the hosting activity is a
 * ControllerSelector, works as a picker that returns the tapped plugin as the activity result. The
 * list data lives in a PluginPresenter kept in a companion-object field, so it outlives any one
 * screen: this screen becomes its listener, hands it the adapter, and redraws in onLoadStarted,
 * onLoadFinished, onLoadFailed and onItemsChanged. Scrolling near the end goes through
 * PagingScrollListener to loadNextPage, which posts a delayed page load on the handler. A long
 * press stores selectedItem and fills the FAB menu, whose choices come back through
 * onItemSelected; delete and uninstall run their own ApiRequest in currentCall so onStop can
 * cancel it. onCreateView must run before the other callbacks, because they use the presenter,
 * adapter and scrollListener it sets up.
 */
package cloud.calderio.manager.android.modules.plugins.listing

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
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.EventMessage
import app.core.NetworkConfig
import app.ui.callbacks.EndlessScrollListener
import app.ui.callbacks.ItemActionListener
import app.ui.fragments.BackHandlingFragment
import cloud.calderio.manager.android.R
import app.session.ScreenTimeManager
import app.ui.base.AccountUserAction
import app.ui.base.ActionView
import app.ui.base.BaseFragment
import cloud.calderio.manager.android.controls.EmptyView
import cloud.calderio.manager.android.controls.FABView
import cloud.calderio.manager.android.controls.TitleBar
import app.controller.selector.ControllerSelector
import modules.plugins.adapter.PluginAdapter
import modules.plugins.api.PluginApi
import app.catalog.model.AppInfo as PluginItem
import modules.plugins.presenter.PluginPresenter
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.util2.DialogHelper
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Implements the adapter, title bar, click, presenter and FAB listener interfaces, so every view
 * and the presenter report back to this one object.
 */
class ViewerPlugins(parent: BackHandlingFragment) : BaseFragment(parent), ItemActionListener,
    TitleBar.TitleBarListener, View.OnClickListener, ActionView, FABView.FABListener {

    var titleBar: TitleBar? = null
    var container: FrameLayout? = null
    var emptyView: EmptyView? = null
    var fabView: FABView? = null
    var addButton: ImageButton? = null
    var statusText: TextView? = null
    var recyclerView: RecyclerView? = null
    var progressBar: ProgressBar? = null
    var adapter: PluginAdapter? = null
    var layoutManager: LinearLayoutManager? = null
    /**
     * Created in onCreateView with this screen as its target, so a scroll near the end comes back
     * as loadNextPage.
     */
    var scrollListener: PagingScrollListener? = null
    /**
     * Shared through the companion object, not owned; see onDestroy for how this screen lets go of
     * it.
     */
    var presenter: PluginPresenter? = null
    /**
     * Set only by a long press and read by the FAB menu actions, so edit, delete and uninstall act
     * on the last long-pressed row.
     */
    var selectedItem: PluginItem? = null
    /**
     * Holds only the latest delete or uninstall request; starting a new one replaces the
     * reference, and onStop cancels whatever it holds.
     */
    var currentCall: ApiRequest<ResponseBody>? = null

    // Non-null when the screen is opened to pick a plugin
    var selectMode: Any? = null
    /**
     * Delays page loads from loadNextPage; onStop clears every pending post on it.
     */
    val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.viewer_listing, container, false)

        // Initialize
        fragment.setHasOptionsMenu(false)
        // Picker mode is chosen by the hosting activity's type, and each mode keeps its own shared
        // presenter.
        if (activityDelegate is ControllerSelector) {
            // A reused presenter still points at the previous screen's activity and listener, so
            // both are reset before use.
            presenter = sharedSelectPresenter ?: PluginPresenter(activity)
            presenter?.context = activity
            presenter?.listener = this
            val arguments = fragment.getArguments()
            val selectorId: String? = arguments?.getString(getString(R.string.key_proxy_selector))
            // The selector id from the fragment arguments becomes the subtitle, or an empty string
            // when the argument is missing.
            presenter?.subtitle = selectorId ?: ""
            selectMode = true
            sharedSelectPresenter = presenter
        } else {
            // Normal browsing also clears the subtitle, since a presenter from an earlier screen
            // may still hold a value.
            presenter = sharedPresenter ?: PluginPresenter(activity)
            presenter?.context = activity
            presenter?.listener = this
            presenter?.subtitle = ""
            sharedPresenter = presenter
        }
        // presenter is non-null here because both branches above assign it.
        adapter = PluginAdapter(activity, presenter!!, this)
        layoutManager = LinearLayoutManager(activity)
        // Passes 5 as visibleThreshold and 1000 as delay to EndlessScrollListener.
        scrollListener = PagingScrollListener(this, layoutManager, 5, 1000)

        // Main view
        this.container = view.findViewById(R.id.layoutMain)
        titleBar = view.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(R.string.plugins))
        // Title and left icon both follow selectMode: menu icon and plugin list when browsing,
        // back arrow and pick prompt when selecting, matching what onLeftClick does.
        titleBar?.setTitle(getString(if (selectMode != null) R.string.select_plugin else R.string.plugins))
        titleBar?.setLeft(
            ContextCompat.getDrawable(
                activity,
                if (selectMode == null) R.drawable.ic_menu_black_24dp else R.drawable.ic_back_white_24dp
            )
        )
        titleBar?.setOnButtonListener(this)
        emptyView = view.findViewById(R.id.emptyView)
        emptyView?.setCenterImage(ContextCompat.getDrawable(activity, R.drawable.plugins_empty))
        // Stays hidden until updateEmptyState decides from the presenter's item count.
        emptyView?.setVisible(false)
        fabView = view.findViewById(R.id.fabView)
        addButton = view.findViewById(R.id.buttonAdd)
        statusText = view.findViewById(R.id.textStatus)
        progressBar = view.findViewById(R.id.progressRing)
        recyclerView = view.findViewById(R.id.itemList)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        recyclerView?.setLayoutManager(layoutManager)
        recyclerView?.setAdapter(adapter)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.addOnScrollListener(scrollListener!!)
        // Loading is reset so the first scroll can trigger a page, and a list under 25 items is
        // treated as already at the top. The same 25 threshold is used in onLoadFinished, so
        // keep the two in step.
        scrollListener?.finishLoading()
        scrollListener?.setAtTop(adapter!!.itemCount < 25)
        addButton?.setOnClickListener(this)

        // Setup FAB
        addButton?.setVisibility(if (selectMode != null || !canAddPlugin()) View.GONE else View.VISIBLE)
        fabView?.setup(addButton, this)
        fabView?.setVisibility(View.GONE)

        progressBar?.setVisibility(View.GONE)
        // Hands the adapter to the presenter, then draws whatever the presenter already holds, so
        // a reused presenter shows its items at once.
        presenter?.attachAdapter(adapter)
        refreshList()
        return view
    }

    /**
     * Detaches the adapter and cancels the presenter request, a next page still waiting to load and
     * any pending delete or uninstall call, so no callback updates a stopped view. In picker mode
     * sharedSelectPresenter is the same object as presenter.
     */
    override fun onStop() {
        handler.removeCallbacksAndMessages(null)
        if (activityDelegate is ControllerSelector) {
            sharedSelectPresenter?.adapter = null
            sharedSelectPresenter?.cancelRequest()
        } else {
            presenter?.adapter = null
            presenter?.cancelRequest()
        }
        currentCall?.cancel()
        currentCall = null
    }

    /**
     * The shared presenter outlives this screen: unless a newer screen took it, it lets go of this
     * screen's view and activity.
     */
    override fun onDestroy() {
        if (presenter?.listener === this) {
            presenter?.listener = null
            presenter?.adapter = null
            // Switching to the application context means the long-lived presenter keeps no
            // reference to this screen's activity.
            presenter?.context = activity.applicationContext
        }
    }

    override fun onResume() {
        super.onResume()
        // onStop let go of the adapter and of a page being loaded; the presenter is pointed back
        // at this view, and the next scroll to the end asks for that page again.
        presenter?.listener = this
        presenter?.adapter = adapter
        scrollListener?.finishLoading()
        // Both branches redraw from the presenter's data; only a presenter with lastLoadTime 0 and
        // no items also gets clearSearch, after the redraw.
        if (presenter?.lastLoadTime == 0L && presenter?.itemCount == 0) {
            refreshList()
            presenter?.clearSearch()
        } else refreshList()
    }

    /**
     * Used both when building the view and in setAddButtonVisible, so the add button never appears
     * without this permission.
     */
    fun canAddPlugin(): Boolean {
        return PermissionManager.isAllowed(context, "plugins", "add")
    }

    /**
     * Delegates to openPluginSettings, so onItemClick opens the same screen for installed and
     * uninstalled plugins.
     */
    fun openPlugin(item: PluginItem) {
        openPluginSettings(item)
    }

    /**
     * Opens proxy screen 43 with the selected item's bundle; the add button opens the same code
     * without an item. Does nothing when nothing is selected.
     */
    fun startEditActivity() {
        if (selectedItem != null) {
            val intent = ScreenTimeManager.createProxyIntent(activity, 43)
            intent.putExtras(selectedItem!!.toBundle(activity))
            activity.startActivity(intent)
        }
    }

    /**
     * Setting loading first steers onLoadStarted: with no search text and an empty cursor, loading
     * true shows the inline ring instead of the blocking dialog.
     */
    fun startRefresh() {
        presenter?.loading = true
        presenter?.loadPage()
    }

    /**
     * Nothing is posted when shouldRefresh is not true, including a null presenter. The 500 ms
     * post goes through handler so onStop can drop it before it runs.
     */
    fun loadNextPage(pageNumber: Int) {
        if (presenter?.shouldRefresh() == true) {
            handler.postDelayed({ startRefresh() }, 500L)
        }
    }

    /**
     * Closing the search clears the presenter's search text and redraws the list and counts.
     */
    override fun onCancel() {
        presenter?.searchText = ""
        refreshList()
    }

    /**
     * Bound to the title bar's right button: loading is reset to false before clearSearch, so
     * onLoadStarted may show the blocking dialog for a first page.
     */
    fun reloadItems() {
        presenter?.loading = false
        presenter?.clearSearch()
    }

    /**
     * Returns without a dialog when nothing is selected or the item has no hash, because
     * deletePlugin reads the hash with !!.
     */
    fun confirmDelete() {
        if (selectedItem?.hash == null) return
        DialogHelper.showConfirm(
            activity,
            getString(R.string.delete_plugin),
            getString(R.string.ask_delete_plugin)
        ) { confirmed -> if (confirmed) deletePlugin(selectedItem!!) }
    }

    /**
     * Sends a delete for the item's hash with auth headers built from the activity; onStart and
     * onError drive the loading dialog around the call.
     */
    fun deletePlugin(item: PluginItem) {
        val api = NetworkConfig.retrofit.create(PluginApi::class.java)
        val parameters = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.delete(parameters, item.hash!!)
        val callback: ApiCallback<ResponseBody> = object : ApiCallback<ResponseBody> {
            override fun onError(request: ApiRequest<ResponseBody>?, errorMessage: String) {
                hideLoading()
                DialogHelper.showMessage(activity, errorMessage)
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, apiResult: ResponseBody?) {
                // A success callback counts only when the request has a parsed response; otherwise
                // it falls through to onError with the request message or a generic error text.
                if (request?.response != null) {
                    hideLoading()
                    // Only a confirmed delete removes the row from the presenter's list.
                    presenter?.removeItem(item)
                    DialogHelper.showToast(activity, request.message)
                } else {
                    val errorMessage: String = request?.message ?: getString(R.string.error_occurred)
                    onError(request, errorMessage)
                }
            }
        }
        currentCall = ApiRequest(activity, call, callback)
        currentCall?.execute()
    }

    /**
     * Always returns true to consume the long press. In picker mode the selection is still stored,
     * but no menu opens.
     */
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean {
        selectedItem = this.adapter?.getItem(position)
        if (selectedItem != null && selectMode == null) fabView?.showItems(
            PluginPresenter.buildMenuItems(
                activity,
                selectedItem!!
            )
        )
        return true
    }

    /**
     * Opens proxy screen 41 with the item's bundle; used for both the settings and install menu
     * actions.
     */
    fun openPluginSettings(item: PluginItem) {
        val intent = ScreenTimeManager.createProxyIntent(activity, 41)
        intent.putExtras(item.toBundle(activity))
        activity.startActivity(intent)
    }

    override fun onItemSelected(type: AccountUserAction) {
        // The three add actions pass the plugin key and 0 to the screen helpers; actions not
        // listed here are ignored.
        when (type) {
            AccountUserAction.ScreenSet -> if (selectedItem != null) ScreenTimeManager.startSetOnScreens(
                activity,
                selectedItem!!,
                getString(R.string.key_plugin),
                0
            )

            AccountUserAction.PlaylistAddTo -> if (selectedItem != null) ScreenTimeManager.startAddToPlaylist(
                activity,
                selectedItem!!,
                getString(R.string.key_plugin),
                0
            )

            AccountUserAction.ScheduleAddTo -> if (selectedItem != null) ScreenTimeManager.startAddToSchedule(
                activity,
                selectedItem!!,
                getString(R.string.key_plugin),
                0
            )

            AccountUserAction.PluginSettings, AccountUserAction.PluginInstall -> if (selectedItem != null) openPluginSettings(selectedItem!!)
            AccountUserAction.PluginUninstall -> confirmUninstall()
            AccountUserAction.PluginEdit -> startEditActivity()
            AccountUserAction.PluginDelete -> confirmDelete()
            else -> {}
        }
    }

    /**
     * Does nothing without the add permission. The button is made visible first so a fade-in can
     * be seen, and is set to GONE only when a fade-out ends; for visible=false it fades to alpha 0
     * over 750 ms, then disappears.
     */
    fun setAddButtonVisible(visible: Boolean = true) {
        if (!canAddPlugin()) return
        if (selectMode != null) addButton?.setVisibility(View.GONE) else {
            addButton?.setVisibility(View.VISIBLE)
            addButton?.animate()?.setDuration(750L)?.alpha(if (visible) 1f else 0f)
                ?.withEndAction { addButton?.setVisibility(if (visible) View.VISIBLE else View.GONE) }
        }
    }

    /**
     * Same guard as confirmDelete: without a selected item with a hash no dialog is shown.
     */
    fun confirmUninstall() {
        if (selectedItem?.hash == null) return
        DialogHelper.showConfirm(
            activity,
            getString(R.string.uninstall_plugin),
            getString(R.string.ask_uninstall_plugin)
        ) { confirmed -> if (confirmed) uninstallPlugin(selectedItem?.hash!!) }
    }

    /**
     * Does the same clean-up as onLoadFinished but leaves the scroll listener's top state and the
     * scroll position unchanged.
     */
    override fun onLoadFailed(error: String) {
        setAddButtonVisible()
        titleBar?.setProgressVisible(false)
        progressBar?.setVisibility(View.GONE)
        scrollListener?.finishLoading()
        hideLoading()
        refreshList()
        // With an empty cursor a blocking error dialog is shown. For a later page a snackbar on the
        // container is used instead, so the search stays in place.
        if (presenter?.cursor?.length == 0) DialogHelper.showMessage(
            activity,
            error
        ) else DialogHelper.showSnackbar(container as View, error)
    }

    /**
     * Sends deleteSettings for the hash with an empty third argument instead of deleting the
     * plugin record.
     */
    fun uninstallPlugin(hash: String) {
        val api = NetworkConfig.retrofit.create(PluginApi::class.java)
        val parameters = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.deleteSettings(parameters, hash, "")
        val callback: ApiCallback<ResponseBody> = object : ApiCallback<ResponseBody> {
            override fun onError(request: ApiRequest<ResponseBody>?, errorMessage: String) {
                hideLoading()
                DialogHelper.showMessage(activity, errorMessage)
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, apiResult: ResponseBody?) {
                // The updated plugin is read from the response's data object and posted as event
                // 1003; unlike delete, this screen does not change the presenter's list itself.
                val json: JSONObject? = request?.response
                if (json != null) {
                    hideLoading()
                    val item: PluginItem? = PluginItem.fromJson(
                        activity,
                        json.optJSONObject(getString(R.string.key_data))
                    )
                    EventMessage.post(EventMessage(1003, null, item))
                    DialogHelper.showToast(activity, request.message)
                } else {
                    val errorMessage: String = request?.message ?: getString(R.string.error_occurred)
                    onError(request, errorMessage)
                }
            }
        }
        currentCall = ApiRequest(activity, call, callback)
        currentCall?.execute()
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
    }

    /**
     * Updates the empty view and counts before redrawing every row, so both reflect the same
     * presenter state.
     */
    fun refreshList() {
        updateEmptyState()
        adapter?.notifyDataSetChanged()
    }

    /**
     * In picker mode a tap returns the item's bundle with RESULT_OK and finishes the activity; a
     * null item from the adapter is ignored.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        val item: PluginItem? = this.adapter?.getItem(position)
        if (item != null) {
            if (selectMode == null) {
                if (item.installed == true) openPluginSettings(item) else openPlugin(
                    item
                )
            } else {
                val intent = Intent()
                intent.putExtras(item.toBundle(activity))
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }

    /**
     * The empty view uses itemCount while the search icon and status line use isEmpty. The status
     * text gets the count, an "s" suffix except for exactly 1, and found or loaded depending on
     * search text: 1 item gives no suffix, 3 items give "s".
     */
    fun updateEmptyState() {
        emptyView?.setTitleText(getString(if (presenter?.hasSearchText() == true) R.string.no_plugin_found else R.string.no_plugins_yet))
        emptyView?.setVisible(presenter?.itemCount == 0)
        titleBar?.setOption(if (presenter?.isEmpty() == true) null else ContextCompat.getDrawable(activity, R.drawable.ic_search_black_24dp))
        statusText?.setVisibility(if (presenter?.isEmpty() == true) View.GONE else View.VISIBLE)
        statusText?.setText(
            String.format(
                getString(R.string.format_plugins_count),
                presenter?.itemCount ?: 0,
                if (presenter?.itemCount == 1) "" else "s",
                getString(if (presenter?.hasSearchText() == true) R.string.low_found else R.string.low_loaded)
            )
        )
    }

    /**
     * A page size under 25 marks the list as at the top, e.g. 10 gives true and 30 gives false;
     * the view is then redrawn and optionally scrolled to the first row.
     */
    override fun onLoadFinished(scrollToTop: Boolean) {
        setAddButtonVisible()
        titleBar?.setProgressVisible(false)
        progressBar?.setVisibility(View.GONE)
        scrollListener?.setAtTop((presenter?.pageSize ?: 0) < 25)
        scrollListener?.finishLoading()
        hideLoading()
        refreshList()
        if (scrollToTop) recyclerView?.scrollToPosition(0)
    }

    /**
     * While the FAB menu is open, the first tap on the add button only collapses it; otherwise it
     * opens proxy screen 43 with no item.
     */
    override fun onClick(v: View?) {
        if (v == addButton) {
            if (fabView?.isOpen == true) fabView?.collapse() else ScreenTimeManager.openProxy(
                activity,
                43
            )
        }
    }

    /**
     * Only the scroll position and empty state are updated here; the row redraw is left to whoever
     * changed the items.
     */
    override fun onItemsChanged(scrollToTop: Boolean) {
        if (scrollToTop) recyclerView?.scrollToPosition(0)
        updateEmptyState()
    }

    /**
     * Picks one progress indicator. A search shows the title-bar spinner. A first load with no
     * cursor that is not already loading shows the blocking dialog. Anything else shows the inline
     * ring.
     */
    override fun onLoadStarted() {
        // Hidden for the duration of the load; onLoadFinished and onLoadFailed bring it back
        // through setAddButtonVisible.
        addButton?.setVisibility(View.GONE)
        if (presenter?.hasSearchText() == true) titleBar?.setProgressVisible(true)
        else if ((presenter?.cursor?.length ?: 0) == 0 && presenter?.loading != true) showLoading()
        else progressBar?.setVisibility(View.VISIBLE)
        emptyView?.setVisible(false)
    }

    override fun onSaveState(outState: Bundle?) {
        super.onSaveState(outState)
    }

    /**
     * The title bar's right button reloads through reloadItems.
     */
    override fun onRightClick() {
        reloadItems()
    }

    /**
     * Browsing posts event 300; in picker mode the activity finishes with RESULT_CANCELED and no
     * item.
     */
    override fun onLeftClick() {
        if (selectMode == null) EventMessage.post(EventMessage(300)) else {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }
    }

    /**
     * Opens the title bar's search field; the entered text arrives in onSearch.
     */
    override fun onOptionClick() {
        titleBar?.showSearch()
    }

    /**
     * Searching is done by the presenter, which then reports back through the load callbacks.
     */
    override fun onSearch(searchText: String) {
        presenter?.search(searchText)
    }

    /**
     * Forwards load-more events to the screen's loadNextPage and ignores top-state changes.
     */
    class PagingScrollListener(vc: ViewerPlugins, layoutManager: LinearLayoutManager?, visibleThreshold: Int, delay: Int) : EndlessScrollListener(layoutManager, visibleThreshold, delay) {
        val listener: ViewerPlugins

        init {
            listener = vc
        }

        override fun onLoadMore(pageNumber: Int) {
            listener.loadNextPage(pageNumber)
        }

        override fun onTopStateChanged(atTop: Boolean) {
        }
    }

    /**
     * Static fields keep presenters across screen instances; browsing and picker mode each have
     * their own, so picking a plugin does not disturb the main list's search or pages.
     */
    companion object {
        private val TAG = ViewerPlugins::class.java.simpleName
        var sharedPresenter: PluginPresenter? = null
        var sharedSelectPresenter: PluginPresenter? = null
    }
}
