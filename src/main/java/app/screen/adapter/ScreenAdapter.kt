/*
 * Renders device status rows. The item count and the items come from the presenter's activeItems,
 * while the selection lives in a separate caller-supplied list matched by hash. Each row shows the
 * title, the currently playing title, the make and OS version, a relative access time, a type
 * icon, a selected or plain card background, and an online or offline colour dot. Taps and long
 * taps go to the listener. selectItem and removeItem edit the selection list and rebind all rows,
 * and setItemOnline changes the presenter's items in place and rebinds only the matching rows.
 */
package app.screen.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.device.status.DeviceStatus
import app.ui.callbacks.ItemActionListener
import app.util2.DateTime
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import screens.presenter.ScreenListPresenter

/**
 * selection is public and mutable. The list passed in is edited directly by selectItem and
 * removeItem, so the caller sees those changes.
 */
class ScreenAdapter(private val context: Context, private val presenter: ScreenListPresenter, var selection: MutableList<DeviceStatus>, val listener: ItemActionListener?) : RecyclerView.Adapter<ScreenAdapter.ScreenViewHolder>() {

    // View holder
    inner class ScreenViewHolder(context: Context, view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        val layoutMain: FrameLayout
        val titleView: TextView
        val descView: TextView
        val statusView: TextView
        val timeView: TextView
        val onlineView: View
        val typeView: ImageView

        init {
            layoutMain = view.findViewById<View>(R.id.layoutMain) as FrameLayout
            val layoutRow = view.findViewById<LinearLayout>(R.id.layoutRow)
            titleView = view.findViewById<View>(R.id.textTitle) as TextView
            descView = view.findViewById<View>(R.id.textDesc) as TextView
            statusView = view.findViewById<View>(R.id.textStatus) as TextView
            timeView = view.findViewById<View>(R.id.textTime) as TextView
            onlineView = view.findViewById(R.id.viewOnline)
            typeView = view.findViewById(R.id.imageType)

            // attach listener
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            listener?.onItemClick(this@ScreenAdapter, v, adapterPosition)
        }

        override fun onLongClick(view: View?): Boolean {
            // With no listener the result is false, so the long press is not consumed.
            return listener?.onItemLongClick(this@ScreenAdapter, view, adapterPosition) ?: false
        }
    }

    // on create holder method
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenViewHolder {
        // create item view
        val itemView = LayoutInflater.from(context).inflate(R.layout.adapter_screens, parent, false)

        // create view holder
        return ScreenViewHolder(context, itemView)
    }

    // on bind view holder method
    override fun onBindViewHolder(holder: ScreenViewHolder, position: Int) {
        // get item at position
        val item = getItem(position)

        // set data
        if (item == null) {
            // set views
            holder.titleView.text = ""
            holder.descView.text = ""
            holder.statusView.text = ""
            holder.timeView.text = ""
            holder.typeView.setImageBitmap(null)
        }
        else {
            // set views
            holder.titleView.text = item.title
            holder.descView.text = item.playing?.title ?: ""
            // If both make and osVersion are null, this shows a single space.
            holder.statusView.text = "${item.make ?: ""} ${item.osVersion ?: ""}"
            // accessed is in seconds and is scaled to milliseconds. For example, 60 becomes 60000.
            // A null value becomes 0.
            holder.timeView.text = DateTime.timeAgo(((item.accessed ?: 0L) * 1000), "")
            holder.typeView.setImageResource(item.getIconRes(context))
            // isSelected scans the whole selection on every bind, so the cost grows with the
            // number of selected items.
            holder.layoutMain.background = ContextCompat.getDrawable(context, if (isSelected(item)) R.drawable.card_round_selected else R.drawable.card_round)
            DialogHelper.setViewColor(holder.onlineView, ContextCompat.getColor(context, if (item.online == true) R.color.online else R.color.offline))
        }
    }

	// get item count method
    override fun getItemCount(): Int {
        // getItem bounds its index by this count. The count must therefore not exceed the size of
        // presenter.activeItems.
        return presenter.itemCount
    }

    // get item id method
    override fun getItemId(position: Int): Long {
        return if (position < 0 || position >= itemCount) RecyclerView.NO_ID else position.toLong()
    }

    // get item method
    private fun getItem(position: Int): DeviceStatus? {
        return if (position < 0 || position >= itemCount) null else presenter.activeItems[position]
    }

    fun isSelected(item: DeviceStatus): Boolean {
        for (s in selection) {
            // An item with a null hash is never reported as selected, even if that same object is
            // in the selection.
            if (s.hash != null && s.hash == item.hash) {
                return true
            }
        }
        return false
    }

    fun selectItem(item: DeviceStatus) {
        // Items without a hash are ignored, because they could never be matched by isSelected.
        if (item.hash == null) {
            return
        }

        // unselect old item
        for (s in selection) {
            // Dropping the existing entry with the same hash keeps at most one entry per hash, so
            // the newer object replaces the older one. The break is required, because continuing
            // the for-each loop after remove would throw ConcurrentModificationException.
            if (s.hash != null && s.hash == item.hash) {
                selection.remove(s)
                break
            }
        }

        // select item
        selection.add(item)
        notifyDataSetChanged()
    }

    fun removeItem(item: DeviceStatus) {
        // unselect old item
        for (s in selection) {
            // Matching is by hash first. The equality-based remove that follows also drops the
            // item itself when it has no hash.
            if (s.hash != null && s.hash == item.hash) {
                selection.remove(s)
                break
            }
        }

        // remove item
        selection.remove(item)
        notifyDataSetChanged()
    }

    fun setItemOnline(hash: String, online: Boolean) {
        // validate
        if (hash.isEmpty()) {
            // An empty hash returns early, so no row is changed.
            return
        }

        // find items
        for (i in 0 until itemCount) {
            // get item
            val item = getItem(i)

            // check item
            if (hash == item?.hash) {
                // Every row with this hash is updated, not just the first. Each row is rebound
                // separately through notifyItemChanged.
                item?.online = online
                notifyItemChanged(i)
            }
        }
    }
}
