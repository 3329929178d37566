/*
 * Presents a paged, searchable list of account users. loadPage requests the first page or the next
 * page depending on the cursor it inherits from BasePresenter. It fills activeItems from the
 * response and reports start, finish or failure to the listener. EventBus messages on the main
 * thread either reload the list or add, prepend, update or remove one user, each followed by an
 * adapter or listener notification. release cancels any pending request, and buildActions lists
 * the menu actions for one user.
 */
package app.account.ui

import android.content.Context
import app.account.api.AccountApi
import app.account.model.UserAccount
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.Pagination
import app.session.ScreenTimeManager
import app.ui.adapter.AccountUsersAdapter
import app.ui.base.AccountUserAction
import app.ui.base.BasePresenter
import app.ui.base.ContentMenuItem
import app.util2.DateTime
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountUsersPresenter(val context: Context) :
    BasePresenter<UserAccount, AccountUsersAdapter>() {

    /**
     * Holds the in-flight call so release can stop it; loadPage replaces it on each fetch.
     */
    private var request: ApiRequest<ResponseBody>? = null

    /**
     * Calls the base release first, then cancels and drops the stored request, so its callback is
     * not left to update a released presenter.
     */
    override fun release() {
        super.release()
        request?.cancel()
        request = null
    }

    override fun loadPage() {

        // One callback serves both the first-page and the next-page request, so it tells them
        // apart by whether the presenter's cursor was empty when the response arrived.
        val delegate : ApiCallback<ResponseBody> = (
                object : ApiCallback<ResponseBody> {
                    // Marks the presenter as loading before any response can arrive.
                    override fun onStart(request: ApiRequest<ResponseBody>?) {
                        loading = true
                        listener?.onLoadStarted()
                    }
                    override fun onSuccess(
                        request: ApiRequest<ResponseBody>?,
                        data: ResponseBody?
                    ) {
                        // A response with no parsed body goes to onError with the request's
                        // message, or with a generic text when that is null.
                        val result = request?.response
                        if (result != null) {

                            val items = UserAccount.listFromJson(
                                context,
                                result.optJSONArray(context.getString(R.string.key_data))
                            )

                            val pagination = Pagination.parse(
                                this@AccountUsersPresenter.context,
                                result.optJSONObject(this@AccountUsersPresenter.context.getString(R.string.key_meta))
                            )

                            // With no pagination or no next link the cursor becomes empty, which
                            // marks the end of the list.
                            val pages = pagination?.next ?: ""

                            // The cursor is still the one this request was sent with, so an empty
                            // cursor means this is page one and it replaces the current items.
                            if (this@AccountUsersPresenter.cursor.isEmpty()) {
                                this@AccountUsersPresenter.activeItems.clear()
                            }

                            if (items != null) {
                                this@AccountUsersPresenter.activeItems.addAll(items)
                            }

                            // The local next cursor decides hasNext before cursor = pages overwrites the
                            // presenter cursor, so both checks above must run first.
                            endReached = pages.isEmpty()
                            // Passes true only for a first page with at least one item. Example:
                            // page one with 20 users and next "abc" clears the list, adds 20, sets
                            // endReached false, reports true and stores "abc". The next call then
                            // sends "abc", appends its users and reports false.
                            listener?.onLoadFinished((this@AccountUsersPresenter.cursor.isEmpty() && this@AccountUsersPresenter.activeItems.size > 0))
                            cursor = pages

                            lastLoadTime = DateTime.now()

                            // loading is cleared only after items, cursor and load time are
                            // updated.
                            loading = false
                        } else {
                            onError(
                                request, request?.message ?: context.getString(R.string.error_occurred)
                            )
                        }
                    }

                    // Leaves items and cursor unchanged, so the next loadPage asks for the same
                    // page again.
                    override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                        listener?.onLoadFailed(message)
                        loading = false
                    }
                }
                )

        // An empty cursor starts from page one with the page size and search text; any other cursor is
        // passed back to getMoreUsers unchanged.
        if (this.cursor.isEmpty()) {
            // Passes two empty strings after the search text; the first page always uses pageSize
            // and the current searchText.
            request = ApiRequest<ResponseBody>(
                context,
                NetworkConfig.retrofit.create(AccountApi::class.java).getUserList(
                    ScreenTimeManager.buildAuthHeaders(context),
                    pageSize,
                    searchText,
                    "", ""
                ),
                delegate
            )

            request?.execute()
        } else {
            request = ApiRequest(context,
                NetworkConfig.retrofit.create(AccountApi::class.java).getMoreUsers(
                    ScreenTimeManager.buildAuthHeaders(context),
                    this.cursor
                ),
                delegate
            )

            request?.execute()
        }
    }

    /**
     * Appends at the end. If the list was empty, the whole view is refreshed: through the adapter
     * when there is no listener, otherwise through onLoadFinished(true) as if a first page had
     * loaded. Example: with 3 items the new user sits at index 3, which is the index sent to
     * notifyItemInserted.
     */
    fun addItem(item: UserAccount) {

        val start = this.activeItems.size
        this.activeItems.add(item)

        if (start == 0) {

            if (listener == null) {
                adapter?.notifyDataSetChanged()
            } else {
                listener?.onLoadFinished(true)
            }
        } else {

            adapter?.notifyItemInserted(start)
            listener?.onItemsChanged(false)
        }
    }

    /**
     * Finds the user by hash and ignores a user that is not in the list. Removing the last item
     * triggers the same full refresh that addItem uses for an empty list.
     */
    fun removeItem(item: UserAccount) {
        val index: Int = indexOfItem(item)
        if (index != -1) {

            this.activeItems.removeAt(index)

            if (this.activeItems.size == 0) {

                if (listener == null) {
                    adapter?.notifyDataSetChanged()
                } else {
                    listener?.onLoadFinished(true)
                }
            } else {

                adapter?.notifyItemRemoved(index)
                listener?.onItemsChanged(false)
            }
        }
    }

    /**
     * Replaces the entry in place and notifies only the adapter; the listener is not called.
     */
    fun updateItem(item: UserAccount) {
        val index: Int = indexOfItem(item)
        if (index != -1) {
            this.activeItems[index] = item
            adapter?.notifyItemChanged(index)
        }
    }

    /**
     * Inserts at index 0 and passes true to onItemsChanged, where addItem passes false.
     */
    fun prependItem(item: UserAccount) {

        val start = this.activeItems.size
        this.activeItems.add(0, item)

        if (start == 0) {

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

    /**
     * Scans linearly up to itemCount and returns the first index whose hash equals the given one,
     * or -1. Two users with null hashes count as equal.
     */
    fun indexOfItem(item: UserAccount): Int {

        val count = itemCount
        for (i in 0 until count) {
            if (this.activeItems[i].hash == item.hash) {
                return i
            }
        }

        return -1
    }

    /**
     * Clearing the cursor makes loadPage request page one and makes the response replace the
     * current items.
     */
    fun resetAndFetch() {
        // A page still loading is cancelled, else its answer would be taken for the first page.
        request?.cancel()
        cursor = ""
        loadPage()
    }

    /**
     * Sets canRefresh before clearing the cursor and reloading.
     */
    fun refresh() {
        canRefresh = true
        resetAndFetch()
    }

    /**
     * Runs on the main thread, so the list changes and adapter notifications happen there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: EventMessage?) {

        if (message != null) {
            // 400 reloads the list; the other codes only act on a UserAccount payload
            when (message.code) {
                // Code 400 reloads whatever the payload is, while 1000 reloads only when the
                // payload is a UserAccount; unknown codes are ignored.
                400 -> refresh()
                else -> {
                    val ref = message.payload
                    if (ref is UserAccount) {
                        when (message.code) {
                            1000 -> refresh()
                            1001 -> addItem(ref)
                            1002 -> prependItem(ref)
                            1003 -> updateItem(ref)
                            1004 -> removeItem(ref)
                        }
                    }
                }
            }
        }
    }

    companion object ItemActions {

        /**
         * Always returns two entries: Reinvite for a pending user, or Edit when pending is false
         * or null, followed by Remove.
         */
        fun buildActions(context: Context, item: UserAccount) : MutableList<ContentMenuItem> {

            val items = mutableListOf<ContentMenuItem>()

            if (item.pending == true) {
                items.add(ContentMenuItem(AccountUserAction.AccountUserReinvite, context.getString(R.string.reinvite)))
            } else {
                items.add(ContentMenuItem(AccountUserAction.AccountUserEdit, context.getString(R.string.edit)))
            }

            items.add(ContentMenuItem(AccountUserAction.AccountUserDelete, context.getString(R.string.remove)))

            return items
        }
    }
}
