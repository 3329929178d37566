/*
 * Shows the account's users through AccountUsersPresenter, which holds the rows and the paging
 * state. The controller reacts to the presenter's load callbacks by toggling the loading overlay,
 * the ring, the empty view and the scroll position. Scrolling near the end asks the presenter for
 * another page. A row tap remembers the user and opens its action menu; the chosen action either
 * opens the edit screen or sends a re-invite or a delete, whose result is posted as an event
 * carrying the user. Only one change request is held at a time, and it is cancelled with the
 * screen.
 */
package app.account.ui

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.api.AccountApi
import app.account.model.UserAccount
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.ui.adapter.AccountUsersAdapter
import app.ui.base.AccountUserAction
import app.ui.base.ActionView
import app.ui.base.BaseController
import app.ui.callbacks.EndlessScrollListener
import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.EmptyView
import cloud.calderio.manager.android.controls.FABView
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

/**
 * The users of the current account, page by page. A row opens its menu (re-invite a pending user or edit the
 * others, and remove); the title bar's add button invites a user. Changes come back to the list as events.
 */
class AccountUsersController(activity: AppCompatActivity) : BaseController(activity), ActionView,
    ItemActionListener, TitleBar.TitleBarListener, FABView.FABListener {

    private var titleBar: TitleBar? = null
    private var itemList: RecyclerView? = null
    private var emptyView: EmptyView? = null
    private var progressBar: ProgressBar? = null
    private var fabView: FABView? = null

    private var presenter: AccountUsersPresenter? = null
    private var adapter: AccountUsersAdapter? = null
    private var scrollListener: EndlessScrollListener? = null
    /**
     * Set by a row tap and read when an action is chosen; it is not cleared afterwards.
     */
    private var selectedUser: UserAccount? = null
    private var request: ApiRequest<ResponseBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity.setContentView(R.layout.controller_account_users)

        titleBar = activity.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(R.string.users))
        titleBar?.setLeft(ContextCompat.getDrawable(activity, R.drawable.ic_back_white_24dp))
        titleBar?.setRight(ContextCompat.getDrawable(activity, R.drawable.ic_add_black_24dp))
        titleBar?.setOnButtonListener(this)

        emptyView = activity.findViewById(R.id.emptyView)
        emptyView?.setCenterImage(ContextCompat.getDrawable(activity, R.drawable.ic_group_black_24dp))
        emptyView?.setTitleText(getString(R.string.no_users))
        emptyView?.setVisible(false)
        progressBar = activity.findViewById(R.id.progressRing)
        fabView = activity.findViewById(R.id.fabView)
        fabView?.setup(null, this)
        fabView?.visibility = View.GONE

        // The presenter gets its listener and adapter before the first page is requested, so every
        // callback has a target.
        val users = AccountUsersPresenter(activity)
        users.listener = this
        presenter = users
        adapter = AccountUsersAdapter(activity, users, this)
        users.attachAdapter(adapter)

        val layoutManager = LinearLayoutManager(activity)
        scrollListener = object : EndlessScrollListener(layoutManager, 5, 1000) {
            override fun onLoadMore(posEnd: Int) {
                // Both checks keep scrolling from firing a second request while a page is in
                // flight or after the last page.
                if (!users.endReached && !users.loading) users.loadPage()
            }

            override fun onTopStateChanged(isAtTop: Boolean) {
            }
        }
        itemList = activity.findViewById(R.id.itemList)
        itemList?.itemAnimator = DefaultItemAnimator()
        itemList?.layoutManager = layoutManager
        itemList?.adapter = adapter
        scrollListener?.let { itemList?.addOnScrollListener(it) }

        users.loadPage()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels only the latest change request, then releases the presenter.
        request?.cancel()
        presenter?.release()
    }

    override fun onBackPressed(): Boolean {
        // An open row menu is closed first.
        if (fabView?.isOpen == true) {
            fabView?.collapse()
            return true
        }
        return super.onBackPressed()
    }

    private fun updateEmpty() {
        // A null presenter counts as not empty, so the empty view stays hidden.
        emptyView?.setVisible(presenter?.isEmpty() == true)
    }

    // The list's loading started: a first page blocks the screen, a further page shows the ring.
    override fun onLoadStarted() {
        emptyView?.setVisible(false)
        if (presenter?.cursor.isNullOrEmpty()) showLoading() else progressBar?.visibility = View.VISIBLE
    }

    // A page could not be loaded.
    override fun onLoadFailed(error: String) {
        hideLoading()
        progressBar?.visibility = View.GONE
        // Called on failure as on success, so the scroll listener is told either way that this
        // load is over.
        scrollListener?.finishLoading()
        updateEmpty()
        DialogHelper.showMessage(activity, error)
    }

    // A page was loaded, or the list went from or to empty.
    override fun onLoadFinished(scrollToTop: Boolean) {
        hideLoading()
        progressBar?.visibility = View.GONE
        scrollListener?.finishLoading()
        // The whole list is rebound, since a page may add many rows or clear them.
        adapter?.notifyDataSetChanged()
        updateEmpty()
        if (scrollToTop) itemList?.scrollToPosition(0)
    }

    // One row was added, changed or removed.
    override fun onItemsChanged(scrollToTop: Boolean) {
        // The adapter is not notified here; only the empty view and the scroll position are
        // updated.
        updateEmpty()
        if (scrollToTop) itemList?.scrollToPosition(0)
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, pos: Int) {
        // A position the presenter has no user for is ignored.
        val user = presenter?.getItem(pos) ?: return
        selectedUser = user
        // The menu's actions depend on the user, so they are built from it on each tap.
        fabView?.showItems(AccountUsersPresenter.buildActions(activity, user))
    }

    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, pos: Int): Boolean {
        return false
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, pos: Int) {
    }

    override fun onItemSelected(type: AccountUserAction) {
        // Without a tapped user no action runs.
        val user = selectedUser ?: return
        when (type) {
            AccountUserAction.AccountUserEdit ->
                startIntent(ScreenTimeManager.createProxyIntent(activity, 72).putExtra(getString(R.string.key_hash), user.hash))
            // A re-invite is posted under 1003, the code AccountUserController uses for an edited
            // user.
            AccountUserAction.AccountUserReinvite -> send(user, 1003, NetworkConfig.retrofit.create(AccountApi::class.java)
                .reinviteUser(ScreenTimeManager.buildAuthHeaders(activity), user.hash ?: ""))
            AccountUserAction.AccountUserDelete ->
                DialogHelper.showConfirm(activity, getString(R.string.remove), getString(R.string.confirm_remove_user)) { yes ->
                    if (yes) send(user, 1004, NetworkConfig.retrofit.create(AccountApi::class.java)
                        .deleteUser(ScreenTimeManager.buildAuthHeaders(activity), user.hash ?: ""))
                }
            else -> {
            }
        }
    }

    /**
     * Sends a change of one user; on success the list hears of it under the given code, with the server's copy of
     * the user (or the user as listed when the answer has none).
     */
    private fun send(user: UserAccount, code: Int, call: retrofit2.Call<ResponseBody>) {
        // Success neither closes the screen nor touches the list directly; it only posts the event
        // and shows a toast.
        request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                hideLoading()
                val result = UserAccount.fromJson(activity, request?.response?.optJSONObject(getString(R.string.key_data)))
                // When the answer has no user object, the user as listed is posted instead, so a
                // delete that returns no data still names its row.
                EventMessage.post(EventMessage(code, request?.message, result ?: user))
                DialogHelper.showToast(activity, request?.message)
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }
        })
        request?.execute()
    }

    override fun onLeftClick() {
        close()
    }

    override fun onRightClick() {
        startIntent(ScreenTimeManager.createProxyIntent(activity, 72))
    }
}
