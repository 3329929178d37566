/*
 * Shows a paged, searchable list of playlists in one of two modes. In browse mode a tap opens the
 * playlist and a long press offers edit, delete, schedule and screen actions. In picking mode,
 * entered when the hosting activity is a ControllerSelector, a tap returns the playlist or opens a
 * schedule editor, then finishes the activity. Loading and searching run through a
 * PlaylistPresenter kept in the companion; it reports back through onLoadStarted, onLoadFinished,
 * onLoadFailed and onItemsChanged, which switch indicators and rebuild the header from its counts.
 * The nested scroll listener turns scrolling near the end into a delayed page load. Deletion runs
 * its own ApiRequest, which onStop cancels along with the presenter's request.
 */
package playlist.ui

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

import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.playlists.adapter.PlaylistAdapter
import app.playlists.api.PlaylistApi
import playlist.model.Playlist
import app.playlists.presenter.PlaylistPresenter
import app.session.ScreenTimeManager
import app.ui.base.AccountUserAction
import app.ui.base.ActionView
import app.ui.base.BaseFragment
import app.ui.callbacks.EndlessScrollListener
import app.ui.callbacks.ItemActionListener
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentNavigator
import app.util2.DialogHelper
import app.permission.PermissionManager
import app.catalog.model.AppInfo
import app.controller.selector.ControllerSelector
import app.schedule.model.ScheduleItem
import app.screentime.model.MediaItem
import app.core.EventMessage

import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.EmptyView
import cloud.calderio.manager.android.controls.FABView
import cloud.calderio.manager.android.controls.TitleBar

import okhttp3.ResponseBody

class PlaylistsFragment(parent: BackHandlingFragment): BaseFragment(parent), ItemActionListener,
    TitleBar.TitleBarListener, View.OnClickListener, ActionView, FABView.FABListener, FragmentNavigator.NavigatorListener {
    private var titleBar: TitleBar? = null
    private var mainLayout: FrameLayout? = null
    private var fabView: FABView? = null
    private var emptyView: EmptyView? = null
    private var addButton: ImageButton? = null
    private var statusText: TextView? = null
    private var itemList: RecyclerView? = null
    private var progressRing: ProgressBar? = null
    private var adapter: PlaylistAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var scrollListener: PlaylistScrollListener? = null
    private var presenter: PlaylistPresenter? = null
    /**
     * The playlist under the last long press; the menu actions in onItemSelected act on it and do
     * nothing while it is null.
     */
    private var selectedItem: Playlist? = null
    /**
     * The pending delete request, kept so onStop can cancel it.
     */
    private var request: ApiRequest<ResponseBody>? = null
    /**
     * Null means browse mode. True means picking with no recognised argument. A MediaItem, AppInfo
     * or ScheduleItem from the arguments decides what the schedule item built in onItemClick
     * carries.
     */
    private var selection: Any? = null
    /**
     * Posts the delayed page loads from loadMore; built with no looper, so it uses the looper of
     * the thread that creates the fragment.
     */
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.viewer_listing, group, false)
        fragment.setHasOptionsMenu(false)
        initNavigator(view, R.id.layoutStack, this)
        if (activityDelegate is ControllerSelector) {
            // Set before the arguments are read, so a missing or unmatched key still leaves
            // picking mode on.
            selection = true
            val arguments = fragment.arguments
            // The key names which kind of object the arguments hold. Each branch rebuilds that
            // object from the same bundle.
            val string = arguments?.getString(context.getString(R.string.key_proxy_setter))
            if (string != null) {
                if (string == getString(R.string.key_content)) {
                    selection = MediaItem.fromBundle(activity, arguments)
                } else if (string == getString(R.string.key_plugin)) {
                    selection = AppInfo.fromBundle(activity, arguments)
                } else if (string == getString(R.string.key_action)) {
                    selection = ScheduleItem.fromBundle(activity, arguments)
                }
            }
        }
        // Reuses the presenter from an earlier instance when there is one, so its items and search
        // survive. Context and listener are then pointed at this instance so callbacks reach the
        // current views.
        var presenter = sharedPresenter
        presenter = presenter ?: PlaylistPresenter(activity)
        this.presenter = presenter
        presenter.context = activity
        this.presenter?.listener = this
        sharedPresenter = this.presenter
        adapter = PlaylistAdapter(activity, this.presenter!!, this)
        layoutManager = LinearLayoutManager(activity)
        // Passes 5 and 1000 to EndlessScrollListener as its threshold and limit.
        scrollListener = PlaylistScrollListener(this, this.layoutManager, 5, 1000)
        mainLayout = view.findViewById(R.id.layoutMain)
        titleBar = view.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(if (selection == null) R.string.playlists else R.string.select_playlist))
        titleBar?.setLeft(ContextCompat.getDrawable(activity, if (selection == null) R.drawable.ic_menu_black_24dp else R.drawable.ic_back_white_24dp))
        titleBar?.setOnButtonListener(this)
        emptyView = view.findViewById(R.id.emptyView)
        emptyView?.setCenterImage(ContextCompat.getDrawable(activity, R.drawable.playlists_empty))
        emptyView?.setVisible(false)
        fabView = view.findViewById(R.id.fabView)
        addButton = view.findViewById(R.id.buttonAdd)
        statusText = view.findViewById(R.id.textStatus)
        progressRing = view.findViewById(R.id.progressRing)
        itemList = view.findViewById(R.id.itemList)
        itemList?.setItemAnimator(DefaultItemAnimator())
        itemList?.layoutManager = layoutManager
        itemList?.adapter = adapter
        itemList?.setHasFixedSize(true)
        itemList?.addOnScrollListener(scrollListener ?: throw NullPointerException())
        scrollListener?.finishLoading()
        // Fewer than 25 items counts as being at the top. For example, a reused presenter holding
        // 30 items gives false.
        scrollListener?.setAtTop(if (adapter!!.itemCount >= 25) false else true)
        addButton?.setOnClickListener(this)
        // The button needs browse mode and the add permission.
        addButton?.visibility = if (selection == null && hasAddPermission()) View.VISIBLE else View.GONE
        fabView?.setup(addButton, this)
        fabView?.visibility = View.GONE
        progressRing?.visibility = View.GONE
        // The adapter is attached before refreshList, so items the shared presenter already holds
        // appear at once.
        this.presenter?.attachAdapter(adapter)
        refreshList()
        return view
    }

    override fun onStop() {
        // Detaching the adapter stops the presenter from updating a list that is no longer shown.
        // Both network calls are then cancelled.
        presenter?.adapter = null
        presenter?.cancelRequest()
        request?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // A presenter that has never loaded and holds no items also drops any search text. Both
        // branches refresh the list.
        if (presenter?.lastLoadTime == 0L && presenter?.itemCount == 0) {
            refreshList()
            presenter?.clearSearch()
            return
        }
        refreshList()
    }

    fun hasAddPermission(): Boolean {
        return PermissionManager.isAllowed(context, "playlists", "add")
    }

    fun confirmDelete(playlist: Playlist) {
        // Deletion needs the hash for the request, so a playlist without one shows no dialog.
        if (playlist.hash != null) {
            DialogHelper.showConfirm(activity, getString(R.string.delete_playlist), getString(R.string.ask_delete_playlist)) {
                if (it) {
                    deleteAfterConfirm(playlist)
                }
            }
        }
    }

    private fun deleteAfterConfirm(playlist: Playlist) {
        // Builds the delete call with the session auth headers. onStart shows the blocking loader,
        // and every outcome hides it again.
        request = ApiRequest(activity, NetworkConfig.retrofit.create(PlaylistApi::class.java)
            .deletePlaylist(ScreenTimeManager.buildAuthHeaders(activity), playlist.hash ?: throw NullPointerException()), object : ApiCallback<ResponseBody> {
            override fun onError(apiRequest: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }

            override fun onStart(apiRequest: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(apiRequest: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                // Success needs a response object. Without one the call is treated as an error
                // using the request's message, or the generic text when that is null.
                if (apiRequest?.response != null) {
                    hideLoading()
                    // Removing the item through the presenter keeps its count and the adapter in
                    // step without a reload.
                    presenter?.removeItem(playlist)
                    DialogHelper.showToast(activity, apiRequest.message)
                    return
                }
                onError(apiRequest, apiRequest?.message ?: getString(R.string.error_occurred))
            }
        })
        request?.execute()
    }

    private fun reloadPlaylists() {
        // Setting loading first makes onLoadStarted show the ring rather than the blocking dialog,
        // even when the cursor is still empty.
        presenter?.loading = true
        presenter?.loadPage()
    }

    fun loadMore(page: Int) {
        // A page load happens only when the presenter says more is due. It is posted 500 ms later
        // on the handler.
        if (presenter?.shouldRefresh() == true) {
            handler.postDelayed({ reloadPlaylists() }, 500)
        }
    }

    /**
     * Called from the title bar's right button. It clears the loading flag and the search state.
     */
    fun stopRefreshing() {
        presenter?.loading = false
        presenter?.clearSearch()
    }

    /**
     * Without the add permission the button is left as it is. In picking mode it is hidden
     * outright. Otherwise it fades over 750 ms and, when hiding, becomes GONE at the end.
     */
    fun updateAddButton(visible: Boolean = true) {
        if (!hasAddPermission()) {
            return
        }
        if (selection != null) {
            addButton?.visibility = View.GONE
            return
        }
        // Made visible first so a fade-out starts from a shown view.
        addButton?.visibility = View.VISIBLE
        addButton?.animate()?.setDuration(750)?.alpha(if (visible) 1f else 0f)?.withEndAction { addButton?.visibility = if (visible) View.VISIBLE else View.GONE }
    }

    override fun onLeftClick() {
        // In browse mode the left button posts an event with code 300. In picking mode it cancels
        // the pick and closes the activity.
        if (selection == null) {
            EventMessage.post(EventMessage(300))
            return
        }
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }

    fun refreshList() {
        updateHeader()
        adapter?.notifyDataSetChanged()
    }

    override fun onCancel() {
        // Clearing the search text and refreshing shows the unfiltered items again.
        presenter?.searchText = ""
        refreshList()
    }

    fun updateHeader() {
        // Empty-view text depends on whether a search is active, and the view shows only at zero
        // items. The search option is hidden while the presenter is empty.
        emptyView?.setTitleText(getString(if (presenter?.hasSearchText() == true) R.string.no_plalist_found else R.string.no_playlists_yet))
        emptyView?.setVisible(presenter?.itemCount == 0)
        titleBar?.setOption(if (presenter?.isEmpty() == true) null else ContextCompat.getDrawable(activity, R.drawable.ic_search_black_24dp))
        statusText?.visibility = if (presenter?.isEmpty() == true) View.GONE else View.VISIBLE
        // Fills the count format with the count, an "s" unless the count is 1, and a found or
        // loaded word. For example, 3 items and no search give 3, "s" and the loaded word.
        statusText?.text = String.format(getString(R.string.format_playlists_count), presenter?.itemCount ?: 0, if (presenter?.itemCount == 1) "" else "s", getString(if (presenter?.hasSearchText() == true) R.string.low_found else R.string.low_loaded))
    }

    /**
     * Returns true to consume the long press. The action menu opens only in browse mode and only
     * for an existing item.
     */
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean {
        selectedItem = this.adapter?.getItem(position)
        if (selectedItem != null && selection == null) {
            fabView?.showItems(PlaylistPresenter.buildMenuItems(activity))
        }
        return true
    }

    override fun onItemSelected(type: AccountUserAction) {
        // Actions are matched by identity against the AccountUserAction instances.
        if (type === AccountUserAction.PlaylistEdit) {
            val s = selectedItem
            if (s != null) {
                // Navigates to target 51 with the selected playlist's bundle.
                goTo(51, s.toBundle(activity))
            }
        } else if (type === AccountUserAction.PlaylistDelete) {
            val s = selectedItem
            if (s != null) {
                confirmDelete(s)
            }
        } else if (type === AccountUserAction.ScheduleAddTo) {
            val s = selectedItem
            if (s != null) {
                // Scheduling and screen assignment both pass the playlist together with the
                // playlist type key and 0.
                ScreenTimeManager.startAddToSchedule(activity, s, getString(R.string.key_playlist), 0)
            }
        } else if (type === AccountUserAction.ScreenSet) {
            val s = selectedItem
            if (s != null) {
                ScreenTimeManager.startSetOnScreens(activity, s, getString(R.string.key_playlist), 0)
            }
        }
    }

    /**
     * Resets the same indicators as onLoadFinished, but leaves the scroll listener's top state
     * unchanged.
     */
    override fun onLoadFailed(error: String) {
        updateAddButton()
        titleBar?.setProgressVisible(false)
        progressRing?.visibility = View.GONE
        scrollListener?.finishLoading()
        hideLoading()
        refreshList()
        // With no cursor (a first page) the error shows as a dialog; otherwise as a snackbar.
        if (presenter?.cursor?.isEmpty() == true) {
            DialogHelper.showMessage(activity, error)
            return
        }
        DialogHelper.showSnackbar(mainLayout as View, error)
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        val item = this.adapter?.getItem(position)
        if (item != null) {
            val intent: Intent
            // Browse mode opens the playlist through a proxy intent with code 50, tagging the
            // bundle with the playlist type.
            if (selection == null) {
                val bundle = item.toBundle(activity)
                bundle.putString(getString(R.string.key_type), getString(R.string.key_playlist))
                intent = ScreenTimeManager.createProxyIntent(activity, 50)
                intent.putExtras(bundle)
                activity.startActivity(intent)
            } else if (selection == true) {
                intent = Intent()
                intent.putExtras(item.toBundle(activity))
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            } else if (item.hash != null) {
                val scheduleItem = ScheduleItem()
                when (selection) {
                    is MediaItem -> scheduleItem.content = selection as MediaItem
                    is AppInfo -> scheduleItem.plugin = selection as AppInfo
                    // An entry of another list brings what it plays
                    is ScheduleItem -> (selection as ScheduleItem).let { scheduleItem.content = it.content; scheduleItem.plugin = it.plugin }
                }
                ScreenTimeManager.openChildEditor(activity, scheduleItem, item)
                activity.finish()
            }
        }
    }

    override fun onLoadFinished(scrollToTop: Boolean) {
        updateAddButton()
        titleBar?.setProgressVisible(false)
        progressRing?.visibility = View.GONE
        // Uses the presenter's page size, not the item count: a page of at least 25 means more may
        // follow, so the list is not treated as at the top.
        scrollListener?.setAtTop(if ((presenter?.pageSize ?: 0) >= 25) false else true)
        scrollListener?.finishLoading()
        hideLoading()
        refreshList()
        // Only loads that ask for it reset the scroll position, so appended pages keep the user's
        // place.
        if (scrollToTop) {
            itemList?.scrollToPosition(0)
        }
    }

    override fun onClick(view: View?) {
        if (view == addButton) {
            // While the action menu is open, the add button closes it instead of navigating; the
            // next tap opens target 51.
            if (fabView?.isOpen == true) {
                fabView?.collapse()
            } else {
                goTo(51)
            }
        }
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
    }

    override fun onFragmentShown(fragment: Fragment?) {
    }

    /**
     * Refreshes only the header; the adapter is not notified here.
     */
    override fun onItemsChanged(scrollToTop: Boolean) {
        if (scrollToTop) {
            itemList?.scrollToPosition(0)
        }
        updateHeader()
    }

    /**
     * Chooses one loading indicator: the title bar spinner while searching, a blocking dialog for
     * a first load with no cursor, and the ring otherwise. The add button and empty view stay
     * hidden until loading ends.
     */
    override fun onLoadStarted() {
        addButton?.visibility = View.GONE
        if (presenter?.hasSearchText() == true) {
            titleBar?.setProgressVisible(true)
        } else if (presenter?.cursor.isNullOrEmpty() && presenter?.loading != true) {
            showLoading()
        } else {
            progressRing?.visibility = View.VISIBLE
        }
        emptyView?.setVisible(false)
    }

    override fun onFragmentHidden(fragment: Fragment?) {
    }

    /**
     * Opens the search field; each phrase entered reaches the presenter through onSearch.
     */
    override fun onOptionClick() {
        titleBar?.showSearch()
    }

    override fun onSaveState(bundle: Bundle?) {
        super.onSaveState(bundle)
    }

    override fun onSearch(phrase: String) {
        presenter?.search(phrase)
    }

    override fun onRightClick() {
        stopRefreshing()
    }

    /**
     * A nested class, not an inner one, so it holds the fragment explicitly and forwards load
     * requests to it. Top state changes are ignored.
     */
    class PlaylistScrollListener: EndlessScrollListener {
        private val owner: PlaylistsFragment

        constructor(owner: PlaylistsFragment, manager: LinearLayoutManager?, threshold: Int, limit: Int) : super(manager, threshold, limit) {
            this.owner = owner
        }

        override fun onLoadMore(page: Int) {
            owner.loadMore(page)
        }

        override fun onTopStateChanged(atTop: Boolean) {
        }
    }

    /**
     * The presenter here outlives each fragment instance. Every onCreateView rebinds its context,
     * listener and adapter to the new fragment.
     */
    companion object {
        private val TAG = PlaylistsFragment::class.java.simpleName

        // Shared across fragment instances
        var sharedPresenter: PlaylistPresenter? = null
    }
}
