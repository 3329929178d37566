/*
 * Shows a paged, searchable list of media content items and lets the user open, add, edit, delete
 * or assign them; when the host activity is a ControllerSelector it instead picks one item and
 * returns it as the activity result. List state and loading live in a ContentPresenter kept in the
 * companion's sharedPresenter. The fragment makes itself that presenter's listener in onCreateView
 * and onResume, and the presenter reports back through onLoadStarted, onLoadFinished, onLoadFailed
 * and onItemsChanged, which switch progress indicators and redraw the header and list. Scrolling
 * hands off to onLoadMore for the next page, long clicks fill selectedItem for the FAB menu
 * handled in onItemSelected, and deletes run as a cancellable ApiRequest after a confirmation.
 */
package cloud.calderio.contents.viewer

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
import app.session.ScreenTimeManager
import app.ui.base.AccountUserAction
import app.ui.base.ActionView
import app.ui.base.BaseFragment
import app.content.adapter.ContentAdapter
import app.content.api.ContentService
import app.screentime.model.MediaItem
import app.content.presenter.ContentPresenter
import app.controller.selector.ControllerSelector
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.EmptyView
import cloud.calderio.manager.android.controls.FABView
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

class ViewerContents(parentFragment: BackHandlingFragment) : BaseFragment(parentFragment), ItemActionListener,
    TitleBar.TitleBarListener, View.OnClickListener, ActionView, FABView.FABListener
{
    private var titleBar: TitleBar? = null
    private var mainLayout: FrameLayout? = null
    private var emptyView: EmptyView? = null

    private var fabView: FABView? = null
    private var addButton: ImageButton? = null
    private var statusText: TextView? = null
    private var itemList: RecyclerView? = null
    private var progressRing: ProgressBar? = null

    private var contentAdapter: ContentAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var scrollListener: ContentScrollListener? = null

    private var presenter: ContentPresenter? = null
    // Item from the last long click that found an item; every FAB action in onItemSelected acts on
    // it, and nothing here clears it.
    private var selectedItem: Any? = null
    // Kept so onStop can cancel a delete still in flight.
    private var request: ApiRequest<ResponseBody>? = null

    // Set only when hosted by a ControllerSelector. Only null versus non-null is ever tested; that
    // choice switches the title, left icon, add button, long click and item click into picking
    // behaviour.
    private var pickerMode: Any? = null
    // Carries the delayed page load posted by onLoadMore; onStop empties its queue.
    private val handler = Handler()

    // Passes the base listener's load-more callback on to the fragment and ignores changes to the
    // top state.
    class ContentScrollListener(private val fragment: ViewerContents, layout: LinearLayoutManager, visibleThreshold: Int, delay: Int) : EndlessScrollListener(layout, visibleThreshold, delay)
    {
        override fun onLoadMore(current_page: Int) {
            fragment.onLoadMore(current_page)
        }

        override fun onTopStateChanged(isAtTop: Boolean) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.viewer_listing, container, false)
        fragment.setHasOptionsMenu(false)

        // Reusing the shared presenter keeps its items, cursor and search across recreated
        // fragments. Its context and listener are pointed at this instance because the previous
        // owner may already be gone.
        presenter = sharedPresenter ?: ContentPresenter(activity)
        presenter?.context = activity
        presenter?.listener = this
        sharedPresenter = presenter

        if (activityDelegate is ControllerSelector)
        {
            pickerMode = true

            // Picker subtitle comes from the fragment argument keyed by the key_proxy_selector
            // string, and falls back to empty when that argument is missing.
            presenter?.subtitle = fragment.arguments?.getString(getString(R.string.key_proxy_selector))
                ?: ""
        }
        else
        {
            presenter?.subtitle = ""
        }

        contentAdapter = ContentAdapter(activity, presenter!!, this)

        layoutManager = LinearLayoutManager(activity)
        // Uses a visible threshold of 5 and a delay of 1000 for the EndlessScrollListener base.
        scrollListener = ContentScrollListener(this, layoutManager!!, 5, 1000)

        mainLayout = view.findViewById<FrameLayout>(R.id.layoutMain)

        titleBar = view.findViewById<TitleBar>(R.id.titleBar)
        titleBar?.setTitle(getString(if (pickerMode == null) R.string.contents else R.string.select_content))
        titleBar?.setLeft(ContextCompat.getDrawable(activity,
            if (pickerMode == null) R.drawable.ic_menu_black_24dp else R.drawable.ic_back_white_24dp))
        titleBar?.setOnButtonListener(this)

        emptyView = view.findViewById<EmptyView>(R.id.emptyView)
        emptyView?.setCenterImage(ContextCompat.getDrawable(activity, R.drawable.contents_empty))
        emptyView?.setVisible(false)

        fabView = view.findViewById<FABView>(R.id.fabView)

        addButton = view.findViewById<ImageButton>(R.id.buttonAdd)

        statusText = view.findViewById<TextView>(R.id.textStatus)
        progressRing = view.findViewById<ProgressBar>(R.id.progressRing)

        itemList = view.findViewById<RecyclerView>(R.id.itemList)
        itemList?.itemAnimator = DefaultItemAnimator()
        itemList?.layoutManager = layoutManager
        itemList?.adapter = contentAdapter
        itemList?.setHasFixedSize(true)
        itemList?.addOnScrollListener(scrollListener!!)

        // Clears any loading state left on the listener. The at-top flag is true when the adapter
        // already holds fewer than PAGE_SIZE items. For example, a reused presenter holding 10
        // items gives true, and one holding 40 gives false.
        scrollListener?.finishLoading()
        scrollListener?.setAtTop(if (contentAdapter!!.itemCount < PAGE_SIZE) true else false)

        addButton?.setOnClickListener(this)
        // Hidden in picker mode or when the user lacks the contents/add permission.
        addButton?.visibility = if (pickerMode != null || !canAddContent()) View.GONE else View.VISIBLE

        fabView?.setup(addButton, this)
        fabView?.visibility = View.GONE

        progressRing?.visibility = View.GONE

        // The adapter is attached before the first redraw, so items the shared presenter already
        // holds appear at once.
        presenter?.attachAdapter(contentAdapter)
        updateList()

        return view
    }

    // Detaches the adapter and cancels the presenter call, a next page still waiting to load and
    // any pending delete, so their callbacks don't update this screen after it stops; onResume
    // loads again.
    override fun onStop() {
        presenter?.adapter = null
        presenter?.cancelCall()
        handler.removeCallbacksAndMessages(null)

        request?.cancel()
    }

    /**
     * The shared presenter outlives this screen: unless a newer screen took it, it lets go of this
     * screen's view and activity.
     */
    override fun onDestroy() {
        if (presenter?.listener === this) {
            presenter?.listener = null
            presenter?.adapter = null
            presenter?.context = activity.applicationContext
        }
    }

    override fun onResume() {
        super.onResume()
        // A stop, or a picker's list, may have taken the shared presenter; it is re-pointed at this view.
        presenter?.listener = this
        presenter?.adapter = contentAdapter

        // The search is cleared only when the presenter has never recorded a load time and holds
        // no items. Otherwise the existing list is just redrawn.
        if (presenter?.lastLoadTime == 0L && presenter?.itemCount == 0)
        {
            updateList()

            presenter?.clearSearch()

            return
        }

        updateList()
    }

    // Returns silently when permission is missing. Uses the same proxy intent code as editItem;
    // only the extras differ, a content type string here and the whole item bundle there.
    fun addContent(contentType: String?)
    {
        // check permission
        if (!PermissionManager.isAllowed(activity, "contents", "add"))
            return

        val bundle = Bundle()
        bundle.putString(getString(R.string.key_type), contentType)

        val intent = ScreenTimeManager.createProxyIntent(activity, 32)
        intent.putExtras(bundle)

        activity.startActivity(intent)
    }

    fun canAddContent(): Boolean
    {
        // check if allowed
        return PermissionManager.isAllowed(context, "contents", "add")
    }

    fun editItem(item: MediaItem)
    {
        // check permission
        if (!PermissionManager.isAllowed(activity, "contents", "edit"))
            return

        val intent = ScreenTimeManager.createProxyIntent(activity, 32)
        intent.putExtras(item.toBundle(activity))

        activity.startActivity(intent)
    }

    fun getAddButton(): ImageButton?
    {
        return addButton
    }

    fun getPresenter(): ContentPresenter?
    {
        return presenter
    }

    // Both refreshList and onLoadMore reach the presenter's page load only through this method.
    fun refreshList()
    {
        // Set before loading so onLoadStarted shows the small progress ring instead of the blocking
        // loading dialog.
        presenter?.loading = true
        presenter?.loadPage()
    }

    // The page number is ignored, and presenter.shouldRefresh alone decides. The load runs after
    // 500 ms, and onStop drops it if the screen stops first.
    fun onLoadMore(current_page: Int)
    {
        if (presenter?.shouldRefresh() == true)
        {
            handler.postDelayed({
                refreshList()
            }, 500)
        }
    }

    // Unlike refreshList, this clears loading. A load that starts while the cursor is null or
    // empty then shows the blocking dialog in onLoadStarted.
    fun reloadItems()
    {
        presenter?.loading = false
        presenter?.clearSearch()
    }

    // Does nothing unless the selection is a MediaItem with a non-null hash. deleteItem's hash!!
    // depends on this check when called from here.
    fun confirmDeleteItem()
    {
        val item = selectedItem

        if (item is MediaItem && item.hash != null)
        {
            DialogHelper.showConfirm(activity, getString(R.string.delete_content),
                                           getString(R.string.ask_delete_content)) { result ->

                if (result)
                {
                    deleteItem(item)
                }
            }
        }
    }

    fun deleteItem(item: MediaItem)
    {
        val api = NetworkConfig.retrofit.create(ContentService::class.java)

        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.deleteContent(headers, item.hash!!)

        // Stored in request so onStop can cancel it.
        request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(req: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(req: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                // Success is judged by req.response, not the response parameter. Without it the
                // result is routed into onError with the request's message or a generic error
                // text.
                if (req?.response != null)
                {
                    hideLoading()

                    // The item is removed from the presenter's local list instead of reloading.
                    getPresenter()?.removeItem(item)

                    DialogHelper.showMessage(activity, req.message)
                }
                else
                {
                    onError(req, req?.message ?: getString(R.string.error_occurred))
                }
            }

            override fun onError(req: ApiRequest<ResponseBody>?, errMsg: String) {
                hideLoading()

                DialogHelper.showMessage(activity, errMsg)
            }
        })

        request?.execute()
    }

    // Without permission nothing changes. In picker mode the button is forced GONE. Otherwise it
    // is made visible first, so a hide still shows the 750 ms alpha fade, and only after the fade
    // does it become GONE.
    fun showAddButton(visible: Boolean = true)
    {
        // check if allowed
        if (!canAddContent())
            return

        if (pickerMode != null)
        {
            addButton?.visibility = View.GONE
            return
        }

        addButton?.visibility = View.VISIBLE

        addButton?.animate()
            ?.setDuration(750)
            ?.alpha(if (visible) 1f else 0f)
            ?.withEndAction({
                getAddButton()?.visibility = if (visible) View.VISIBLE else View.GONE
            })
    }

    // Cancelling a search clears the text and redraws without calling the presenter to reload.
    override fun onCancel() {
        presenter?.searchText = ""

        updateList()
    }

    fun updateList()
    {
        updateHeader()

        contentAdapter?.notifyDataSetChanged()
    }

    // Redraws the header chrome from presenter state without touching the adapter rows.
    fun updateHeader() {
        // The empty view's title distinguishes a search with no hits from an empty account. The
        // search option is removed when the presenter is empty, so there is nothing to search.
        emptyView?.setTitleText(getString(if (presenter?.hasSearchText() == true) R.string.no_content_found else R.string.no_contents_yet))
        emptyView?.setVisible(presenter != null && presenter?.itemCount == 0)
        titleBar?.setOption(if (presenter != null && presenter!!.isEmpty()) null else ContextCompat.getDrawable(activity, R.drawable.ic_search_black_24dp))

        statusText?.visibility = if (presenter != null && presenter!!.isEmpty()) View.GONE else View.VISIBLE
        // Format arguments are the count, a plural suffix and a found or loaded word. For example,
        // 1 item with no search gives 1, "" and the low_loaded text; 3 search hits give 3, "s" and
        // the low_found text. A null presenter gives 0 and "s".
        statusText?.text = String.format(getString(R.string.format_contents_count),
                                            if (presenter == null) 0 else presenter?.itemCount,
                                            if (presenter?.itemCount == 1) "" else "s",
                                            getString(if (presenter?.hasSearchText() == true) R.string.low_found else R.string.low_loaded))
    }

    // Always consumes the long click. In picker mode the selection is stored but no menu opens.
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean {
        selectedItem = contentAdapter?.getItem(position)

        if (selectedItem != null && pickerMode == null)
            fabView?.showItems(ContentPresenter.getMenuItems(activity, selectedItem!!))

        return true
    }

    // The three add types pass a string resource key to addContent. Edit runs only for a
    // MediaItem. Set on screen passes screenLimit (100), while playlist and schedule pass 0.
    override fun onItemSelected(type: AccountUserAction) {
        if (type == AccountUserAction.ContentImage) {
            addContent(getString(R.string.key_image))
        } else if (type == AccountUserAction.ContentVideo) {
            addContent(getString(R.string.key_video))
        } else if (type == AccountUserAction.ContentWebsite) {
            addContent(getString(R.string.key_website))
        } else if (type == AccountUserAction.ContentEdit) {
            if (selectedItem != null && selectedItem is MediaItem)
                editItem(selectedItem as MediaItem)
        } else if (type == AccountUserAction.ContentDelete) {
            confirmDeleteItem()
        } else if (type == AccountUserAction.ScreenSet) {   // Set on screen
            if (selectedItem != null) {
                ScreenTimeManager.startSetOnScreens(activity, selectedItem!!, getString(R.string.key_content), screenLimit)
            }
        } else if (type == AccountUserAction.PlaylistAddTo) {
            if (selectedItem != null) {
                ScreenTimeManager.startAddToPlaylist(activity, selectedItem!!, getString(R.string.key_content), 0)
            }
        } else if (type == AccountUserAction.ScheduleAddTo) {
            if (selectedItem != null) {
                ScreenTimeManager.startAddToSchedule(activity, selectedItem!!, getString(R.string.key_content), 0)
            }
        }

    }

    // An empty cursor shows a blocking error dialog. A null or non-empty cursor shows a snackbar
    // instead.
    override fun onLoadFailed(error: String) {
        // Undoes every indicator onLoadStarted may have turned on, whichever branch it took, and
        // re-shows the add button it hid.
        showAddButton()

        titleBar?.setProgressVisible(false)
        progressRing?.visibility = View.GONE

        scrollListener?.finishLoading()

        hideLoading()
        updateList()

        if (presenter != null && presenter?.cursor != null && presenter!!.cursor!!.isEmpty())
            DialogHelper.showMessage(activity, error)
        else
            DialogHelper.showSnackbar(mainLayout as View, error)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
    }

    // Outside picker mode, opens the item through proxy intent code 31. In picker mode it returns
    // the item's bundle as RESULT_OK and finishes the activity.
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        val item = contentAdapter?.getItem(position)

        if (item != null)
        {
            if (pickerMode == null)
            {
                val intent = ScreenTimeManager.createProxyIntent(activity, 31)
                intent.putExtras(item.toBundle(activity))

                activity.startActivity(intent)
            }
            else
            {
                // return the selected item as result
                val intent = Intent()
                intent.putExtras(item.toBundle(activity))

                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }

    // Clears every progress indicator before the redraw, then scrolls to the first row if asked.
    override fun onLoadFinished(scrollToTop: Boolean) {
        showAddButton()

        titleBar?.setProgressVisible(false)
        progressRing?.visibility = View.GONE

        // The at-top flag is true when the last page held fewer than PAGE_SIZE items or the
        // presenter is null. For example, a page of 12 gives true and a full page of 25 gives
        // false.
        scrollListener?.setAtTop(if (presenter == null || presenter!!.pageSize < PAGE_SIZE) true else false)

        scrollListener?.finishLoading()

        hideLoading()
        updateList()

        if (scrollToTop)
            itemList?.scrollToPosition(0)
    }

    // The add button toggles the FAB menu. It lists content types when closed and collapses when
    // open, and its choices arrive in onItemSelected.
    override fun onClick(v: View?) {
        if (v == addButton)
        {
            if (fabView != null && !fabView!!.isOpen)
                fabView?.showItems(ContentPresenter.getContentTypes(activity))
            else
                fabView?.collapse()
        }
    }

    // Redraws only the header and leaves the adapter alone.
    override fun onItemsChanged(scrollToTop: Boolean) {
        if (scrollToTop)
            itemList?.scrollToPosition(0)

        updateHeader()
    }

    // Runs when loading starts. A search shows progress in the title bar. A first load with no
    // cursor and isLoading false shows the blocking dialog. Anything else shows the progress ring.
    override fun onLoadStarted() {
        // Hidden for the whole load; onLoadFinished and onLoadFailed bring it back through
        // showAddButton.
        addButton?.visibility = View.GONE

        if (presenter != null && presenter!!.hasSearchText())
            titleBar?.setProgressVisible(true)
        else if ((presenter == null || presenter!!.cursor == null || presenter!!.cursor!!.isEmpty()) && (presenter == null || !presenter!!.loading))
            showLoading()
        else
            progressRing?.visibility = View.VISIBLE

        emptyView?.setVisible(false)
    }

    // Opens the title bar's search field; submitted terms come back through onSearch.
    override fun onOptionClick() {
        titleBar?.showSearch()
    }

    override fun onSaveState(savedInstanceState: Bundle?) {
        super.onSaveState(savedInstanceState)

    }

    override fun onSearch(term: String) {
        presenter?.search(term)
    }

    // The right title-bar button reloads through reloadItems, so the search is cleared as well.
    override fun onRightClick() {
        reloadItems()
    }

    // Outside picker mode the left button shows the menu icon and posts event 300. In picker mode
    // it shows a back icon and cancels the pick.
    override fun onLeftClick() {
        if (pickerMode == null)
            EventMessage.post(EventMessage(300))
        else
        {
            // return result
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }
    }

    companion object {
        /**
         * Static, so one presenter is shared by every ViewerContents instance and lives beyond any
         * of them; onDestroy lets go of the fragment only if no newer screen has claimed it.
         */
        var sharedPresenter: ContentPresenter? = null
        private val TAG = ViewerContents::class.java.simpleName
        /**
         * Threshold compared with the adapter's item count and the presenter's page size to set
         * the scroll listener's at-top flag.
         */
        private const val PAGE_SIZE = 25
        private var screenLimit = 100
    }

}
