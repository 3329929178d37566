/*
 * Shows the dashboard as a list of item categories and sends navigation messages when a category
 * is tapped. A DashboardPresenter loads the data and reports back through this fragment's listener
 * methods, which switch the loading indicators and tell the adapter to redraw. The presenter is
 * kept in a companion field, so later instances of the fragment reuse it and the data it already
 * holds. onPause releases the presenter and onResume points it back at this fragment, then reloads
 * unless the cached data is still fresh. Event bus messages with codes 400 to 402 start a refresh,
 * and two of them clear the list first.
 */
package app.dashboard.viewer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.ActionView
import app.ui.base.BaseFragment
import app.core.EventMessage
import app.dashboard.adapter.DashboardAdapter
import app.dashboard.presenter.DashboardPresenter
import app.dashboard.stats.ItemCategory
import app.session.ScreenTimeManager
import app.ui.callbacks.ItemActionListener
import app.ui.fragments.BackHandlingFragment
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal class ViewerDashboardFragment(navigator: BackHandlingFragment) : BaseFragment(navigator), ItemActionListener,
    TitleBar.TitleBarListener, ActionView {
    /**
     * Each view field stays null if onCreateView has not run or the layout lacks that id, so every
     * use goes through a safe call.
     */
    private var progressBar: ProgressBar? = null
    private var itemList: RecyclerView? = null
    private var titleBar: TitleBar? = null
    private var adapter: DashboardAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var presenter: DashboardPresenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.viewer_dashboard, container, false)
        fragment.setHasOptionsMenu(false)
        // Prepare the presenter
        presenter = sharedPresenter ?: DashboardPresenter(fragment.requireActivity())

        // A reused presenter was built with an earlier activity, so its context and listener are
        // reset to this instance's activity and this fragment.
        presenter?.context = fragment.requireActivity()
        presenter?.listener = this
        sharedPresenter = presenter

        // Set up adapter and layout
        val adapter = DashboardAdapter(fragment.requireContext(), presenter!!, this).also { this.adapter = it }
        layoutManager = LinearLayoutManager(fragment.requireContext())

        titleBar = view.findViewById<TitleBar?>(R.id.titleBar)?.apply {
            setOnButtonListener(this@ViewerDashboardFragment)
        }
        progressBar = view.findViewById<ProgressBar?>(R.id.progressRing)?.apply {
            visibility = View.GONE
        }

        itemList = view.findViewById<RecyclerView?>(R.id.itemList)?.apply {
            itemAnimator = DefaultItemAnimator()
            layoutManager = this@ViewerDashboardFragment.layoutManager
            // Inside apply, this.adapter is the RecyclerView's own property, while the bare
            // adapter is the local val created above.
            this.adapter = adapter
            setHasFixedSize(true)
        }

        // The presenter gets the same adapter as the list, so the data it loads reaches the rows
        // that updateAdapter redraws.
        presenter?.adapter = adapter
        updateAdapter()

        return view
    }

    override fun onItemsChanged(scrollToTop: Boolean) {
        if (scrollToTop) {
            itemList?.scrollToPosition(0)
        }
        updateAdapter()
    }

    /**
     * If items are already on screen, only the small progress ring is shown. An empty list gets
     * the full loading display from showLoading instead.
     */
    override fun onLoadStarted() {
        val presenter = this.presenter
        if (presenter != null && !presenter.isEmpty()) {
            progressBar?.visibility = View.VISIBLE
        } else {
            showLoading()
        }
    }

    override fun onLeftClick() {
        EventMessage.post(EventMessage(300))
    }

    override fun onLoadFailed(error: String) {
        hideLoading()
        progressBar?.visibility = View.GONE
        updateAdapter()
        // If items are already shown, the error is a toast; an empty screen gets a dialog.
        val presenter = this.presenter
        if (presenter != null && !presenter.isEmpty()) {
            DialogHelper.showToast(fragment.requireActivity(), error)
        } else {
            DialogHelper.showMessage(fragment.requireActivity(), error)
        }
    }

    /**
     * Tapping Screens through Schedules sends section ids 2 to 6 through navigateTo. Users opens a
     * proxy with 71 instead, and any other value, including null, does nothing.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        when (this.adapter?.getItem(position)) {
            ItemCategory.Screens -> {
                navigateTo(2)
            }

            ItemCategory.Contents -> {
                navigateTo(3)
            }

            ItemCategory.Plugins -> {
                navigateTo(4)
            }

            ItemCategory.Playlists -> {
                navigateTo(5)
            }

            ItemCategory.Schedules -> {
                navigateTo(6)
            }

            ItemCategory.Users -> {
                ScreenTimeManager.openProxy(fragment.requireActivity(), 71)
            }

            else -> {}
        }
    }

    /**
     * The section id goes in the last argument of a 302 message; the two string arguments stay
     * empty.
     */
    fun navigateTo(section: Int) {
        EventMessage.post(EventMessage(302, "", "", section))
    }

    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean = false

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {}

    override fun onLoadFinished(scrollToTop: Boolean) {
        hideLoading()
        progressBar?.visibility = View.GONE
        updateAdapter()
    }

    /**
     * Messages arrive only between onAttach (or a later onStart) and onStop, when this fragment is
     * registered. Null events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        if (event == null) {
            return
        }
        when (event.code) {
            400 -> startRefresh()
            401 -> reloadData()
            402 -> retryLoad()
        }
    }

    /**
     * reloadData and retryLoad both just call clearAndRefresh, so codes 401 and 402 behave the
     * same.
     */
    fun reloadData() {
        clearAndRefresh()
    }

    fun retryLoad() {
        clearAndRefresh()
    }

    fun clearAndRefresh() {
        adapter?.clearItems()
        startRefresh()
    }

    /**
     * startRefresh sets loading to true before loadPage and stopRefresh sets it to false, so
     * loadPage reads the flag set just before it.
     */
    fun startRefresh() {
        presenter?.loading = true
        presenter?.loadPage()
    }

    fun stopRefresh() {
        presenter?.loading = false
        presenter?.loadPage()
    }

    fun updateAdapter() {
        adapter?.update()
    }

    /**
     * Registers as soon as the fragment is attached, so messages can arrive before the first
     * onStart.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        EventMessage.register(this)
    }

    override fun onPause() {
        super.onPause()
        presenter?.release()
    }

    override fun onResume() {
        super.onResume()
        // The pause's teardown let go of this view, so the presenter is pointed back at it.
        presenter?.listener = this
        presenter?.adapter = adapter
        // Example: data loaded three minutes ago gives 180000 ms, which is within 300000, so with
        // dashboardData present the method returns without loading. A lastLoadTime of 0 skips the
        // check and always reloads.
        if (!firstLoad) {
            val presenter = this.presenter
            if (presenter == null || presenter.lastLoadTime != 0L) {
                // Skip reloading while the data is less than five minutes old and still held
                if (System.currentTimeMillis() - (this.presenter?.lastLoadTime ?: 0L) <= 300000 && ScreenTimeManager.dashboardData != null) {
                    return
                }
            }
        }
        // The first resume in the process loads with loading false, and every later load uses
        // true. Because firstLoad lives in the companion, a new fragment instance does not count
        // as a first load.
        presenter?.loading = !firstLoad
        presenter?.loadPage()
        firstLoad = false
    }

    // Registered again on each start, since onStop unregisters and a return from the background
    // does not attach the fragment again.
    override fun onStart() {
        super.onStart()
        EventMessage.register(this)
    }

    override fun onStop() {
        super.onStop()
        EventMessage.unregister(this)
    }

    companion object {
        /**
         * Shared by every instance in the process, so the presenter and its data outlive any
         * single fragment.
         */
        var sharedPresenter: DashboardPresenter? = null
        private var firstLoad = true
    }
}
