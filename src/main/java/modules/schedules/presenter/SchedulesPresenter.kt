/*
 * Holds the schedules shown by ScheduleAdapter and loads them page by page from ScheduleApi using
 * a cursor. An empty cursor fetches the first page and replaces the items, and a non-empty one
 * fetches the next page and appends it. Each load reports start, finish or failure to the
 * listener, and a successful load stores the next cursor, the end flag and the load time. EventBus
 * messages on the main thread add, prepend, replace, remove or recount single schedules matched by
 * hash, or start a reload, and each change notifies the adapter and the listener. A companion
 * builds the row action menu from permission checks.
 */
package modules.schedules.presenter

import android.content.Context
import app.session.ScreenTimeManager
import app.ui.base.AccountUserAction
import app.ui.base.BasePresenter
import app.ui.base.ContentMenuItem
import modules.schedules.adapter.ScheduleAdapter
import modules.schedules.api.ScheduleApi
import app.schedule.model2.Schedule
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.Pagination
import app.permission.PermissionManager
import app.util2.DateTime
import app.core.EventMessage
import app.core.NetworkConfig
import cloud.calderio.manager.android.R
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SchedulesPresenter(var context: Context) :
    BasePresenter<Schedule, ScheduleAdapter>() {

    /**
     * Only the latest request is kept here, so cancelRequest, which reload and release both use,
     * can stop a load that is in flight.
     */
    private var request: ApiRequest<ResponseBody>? = null

    /**
     * If the list was empty, the listener gets onLoadFinished(true), and the adapter is refreshed
     * in full only when there is no listener. Otherwise the adapter gets one insert at the old
     * size, for example index 4 after 4 items, followed by onItemsChanged(false).
     */
    fun addItem(item: Schedule) {
        val index = activeItems.size
        activeItems.add(item)
        if (index == 0) {
            if (listener == null) {
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
            } else if (listener != null) {
                listener!!.onLoadFinished(true)
            }
        } else {
            if (adapter != null) {
                adapter!!.notifyItemInserted(index)
            }
            if (listener != null) {
                listener!!.onItemsChanged(false)
            }
        }
    }

    fun cancelRequest() {
        if (request != null) {
            request!!.cancel()
            request = null
        }
    }

    /**
     * The schedule is found by hash and its count never goes below zero: 2 becomes 1 and the row
     * is redrawn, while 0 or null stays as it is with no notification.
     */
    fun decrementCount(item: Schedule) {
        val index = indexOf(item)
        if (index != -1) {
            val count = activeItems.get(index).count ?: 0
            if (count > 0) {
                activeItems.get(index).count = count - 1
                if (adapter != null) {
                    adapter!!.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * The first page comes from listSchedules and later pages from loadMore, chosen by whether the
     * cursor is empty, and one callback serves both.
     */
    override fun loadPage() {
        val callback = object : ApiCallback<ResponseBody> {
            override fun onError(apiRequest: ApiRequest<ResponseBody>?, error: String) {
                if (listener != null) {
                    listener!!.onLoadFailed(error)
                }
                // The loading flag is cleared only after the listener has been told of the
                // failure.
                loading = false
            }

            override fun onStart(apiRequest: ApiRequest<ResponseBody>?) {
                loading = true
                if (listener != null) {
                    listener!!.onLoadStarted()
                }
            }

            override fun onSuccess(apiRequest: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                // A success counts only when the request holds a parsed response; otherwise
                // control goes to the error path with the request's message or a generic one.
                if (apiRequest?.response != null) {
                    val schedules = Schedule.listFromJson(
                        context,
                        apiRequest.response?.optJSONArray(context.getString(R.string.key_data))
                    )
                    val pagination = Pagination.parse(
                        context,
                        apiRequest.response?.optJSONObject(context.getString(R.string.key_meta))
                    )
                    // When there is no pagination or no next value, next is empty, so endReached
                    // becomes true and the cursor is set to empty.
                    val next = pagination?.next ?: ""
                    // The items are cleared only after parsing and only for the first page, so a
                    // failed load keeps the old items and later pages append to them.
                    if (cursor.isEmpty()) {
                        activeItems.clear()
                    }
                    if (schedules != null) {
                        activeItems.addAll(schedules)
                    }
                    endReached = next.isEmpty()
                    if (listener != null) {
                        // Read before cursor = next, so this reflects whether this response was
                        // the first page.
                        listener!!.onLoadFinished(cursor.isEmpty() && activeItems.size > 0)
                    }
                    cursor = next
                    lastLoadTime = DateTime.now()
                    loading = false
                    return
                }
                val errorMessage: String =
                    apiRequest?.message ?: context.getString(R.string.error_occurred)
                // Calling the callback's own onError means a response that could not be read also
                // tells the listener and clears loading.
                this.onError(apiRequest, errorMessage)
            }
        }
        // The auth headers are built again for every page request.
        val headers = ScreenTimeManager.buildAuthHeaders(context)
        if (cursor.isEmpty()) {
            // The request is stored before execute so that cancelRequest can reach it while it
            // runs.
            request = ApiRequest<ResponseBody>(
                context,
                NetworkConfig.retrofit.create(ScheduleApi::class.java).listSchedules(
                    headers, pageSize, searchText, "", "", ""
                ),
                callback
            )
            request!!.execute()
            return
        }
        request = ApiRequest<ResponseBody>(
            context,
            NetworkConfig.retrofit.create(ScheduleApi::class.java).loadMore(headers, cursor),
            callback
        )
        request!!.execute()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        // Code 400 reloads the list whatever the payload is, but every other code acts only when
        // the payload is a Schedule.
        if (event == null) return
        if (event.code == 400) {
            refresh()
            return
        }
        // Item events only apply when the payload is a schedule
        val item = event.payload as? Schedule ?: return
        when (event.code) {
            1001 -> addItem(item)
            1003 -> replaceItem(item)
            1004 -> removeItem(item)
            1002 -> prependItem(item)
            1005 -> incrementCount(item)
            1006 -> decrementCount(item)
            1000 -> refresh()
            else -> {}
        }
    }

    /**
     * A null count is treated as 0, so the first increment sets it to 1, and a schedule whose hash
     * is not found is ignored.
     */
    fun incrementCount(item: Schedule) {
        val index = indexOf(item)
        if (index != -1) {
            val count = activeItems.get(index).count ?: 0
            activeItems.get(index).count = count + 1
            if (adapter != null) {
                adapter!!.notifyItemChanged(index)
            }
        }
    }

    /**
     * Matching is by hash rather than by identity, so an event's copy of a schedule still finds
     * its row. The first match is returned, or -1 if there is none, and the item count is read
     * once before the loop.
     */
    fun indexOf(item: Schedule): Int {
        var i = 0
        val itemCount = this.itemCount
        while (i < itemCount) {
            if (activeItems.get(i).hash == item.hash) {
                return i
            }
            i++
        }
        return -1
    }

    /**
     * The base class is released first and any load still running is then cancelled.
     */
    override fun release() {
        super.release()
        cancelRequest()
    }

    /**
     * The item goes to index 0, and index holds the old size. An empty list is handled as in
     * addItem; otherwise the adapter gets an insert at 0 and the listener gets
     * onItemsChanged(true), where appending passes false.
     */
    fun prependItem(item: Schedule) {
        val index = activeItems.size
        activeItems.add(0, item)
        if (index == 0) {
            if (listener == null) {
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
            } else if (listener != null) {
                listener!!.onLoadFinished(true)
            }
        } else {
            if (adapter != null) {
                adapter!!.notifyItemInserted(0)
            }
            if (listener != null) {
                listener!!.onItemsChanged(true)
            }
        }
    }

    /**
     * Refresh does nothing more than reload.
     */
    fun refresh() {
        reload()
    }

    fun reload() {
        // Clearing the cursor makes loadPage fetch the first page and replace the current items; a page
        // still loading is cancelled, else its answer would be taken for the first page.
        cancelRequest()
        cursor = ""
        loadPage()
    }

    /**
     * A removal that leaves the list empty is reported like a finished load (or as a full refresh
     * when there is no listener) instead of as a single removed row.
     */
    fun removeItem(item: Schedule) {
        val index = indexOf(item)
        if (index != -1) {
            activeItems.removeAt(index)
            if (activeItems.size == 0) {
                if (listener == null) {
                    if (adapter != null) {
                        adapter!!.notifyDataSetChanged()
                    }
                } else if (listener != null) {
                    listener!!.onLoadFinished(true)
                }
            } else {
                if (adapter != null) {
                    adapter!!.notifyItemRemoved(index)
                }
                if (listener != null) {
                    listener!!.onItemsChanged(false)
                }
            }
        }
    }

    /**
     * The stored object is swapped for the event's object at the same index, and a hash that is
     * not found is ignored.
     */
    fun replaceItem(item: Schedule) {
        val index = indexOf(item)
        if (index != -1) {
            activeItems.set(index, item)
            if (adapter != null) {
                adapter!!.notifyItemChanged(index)
            }
        }
    }

    companion object ScheduleActions {
        /**
         * The items come in a fixed order, set on screen, then edit, then delete, and each is
         * added only if its permission check passes, so the list can be empty.
         */
        fun buildActions(context: Context): MutableList<ContentMenuItem> {
            val items: MutableList<ContentMenuItem> = ArrayList<ContentMenuItem>()
            val manager = PermissionManager
            if (manager.isAllowed(context, "screens", "mode")) {
                items.add(
                    ContentMenuItem(
                        AccountUserAction.ScreenSet,
                        context.getString(R.string.set_on_screen)
                    )
                )
            }
            if (manager.isAllowed(context, "schedules", "edit")) {
                items.add(
                    ContentMenuItem(
                        AccountUserAction.ScheduleEdit,
                        context.getString(R.string.edit)
                    )
                )
            }
            if (manager.isAllowed(context, "schedules", "delete")) {
                items.add(
                    ContentMenuItem(
                        AccountUserAction.ScheduleDelete,
                        context.getString(R.string.delete)
                    )
                )
            }
            return items
        }
    }
}
