/*
 * Shows the schedules held by SchedulesPresenter in a RecyclerView and keeps no list of its own,
 * so the count and each item are read from the presenter whenever they are needed. Each row is
 * inflated from one layout, and its holder looks up four text views once. The holder passes clicks
 * and long clicks to the optional listener, together with the adapter and the row's current
 * position. Binding fills in the title, the description, the formatted modified time and the
 * count, and it blanks all four fields for a position that is out of range.
 */
package modules.schedules.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.schedule.model2.Schedule
import modules.schedules.presenter.SchedulesPresenter
import app.util2.DateTime
import app.ui.callbacks.ItemActionListener
import cloud.calderio.manager.android.R

class ScheduleAdapter(
    val context: Context,
    val model: SchedulesPresenter,
    val listener: ItemActionListener?
) : RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder>() {

    /**
     * The holder is inner so it can reach the adapter's listener and hand the adapter itself to
     * the callbacks.
     */
    inner class ScheduleViewHolder(context: Context, view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {

        val titleView: TextView
        val descView: TextView
        val stampView: TextView
        val countView: TextView

        /**
         * The views are found once per holder, so each bind does no tree search, and the holder
         * registers itself for both kinds of click.
         */
        init {
            titleView = view.findViewById(R.id.textTitle)
            descView = view.findViewById(R.id.textDesc)
            stampView = view.findViewById(R.id.textStamp)
            countView = view.findViewById(R.id.textCount)
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(view: View) {
            // The position is read when the click happens, so it follows inserts and removals, and
            // it can be RecyclerView.NO_POSITION for a holder that is no longer bound.
            listener?.onItemClick(this@ScheduleAdapter, view, adapterPosition)
        }

        override fun onLongClick(view: View?): Boolean {
            // Without a listener this returns false, so the long press is not consumed.
            return if (listener != null) listener.onItemLongClick(this@ScheduleAdapter, view, adapterPosition) else false
        }
    }

    override fun getItemCount(): Int = model.itemCount

    /**
     * The id is the position itself, so it follows the slot and not the schedule; for example,
     * with 3 items position 2 gives 2 and position 3 gives NO_ID.
     */
    override fun getItemId(position: Int): Long {
        val count = itemCount
        return if (position < 0 || count <= position) RecyclerView.NO_ID else position.toLong()
    }

    /**
     * This uses the same bounds check as getItemId and returns null rather than throwing for any
     * position outside 0 until itemCount.
     */
    fun getItem(position: Int): Schedule? {
        val count = itemCount
        return if (position < 0 || count <= position) null else model.activeItems.get(position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ScheduleViewHolder {
        // The parent is passed so its layout params apply, but attachToRoot is false because
        // RecyclerView adds the view itself.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.adapter_schedules, viewGroup, false)
        return ScheduleViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        val item = getItem(position)
        // All four fields are blanked so that a recycled holder does not keep the text of the row
        // it showed before.
        if (item == null) {
            holder.titleView.text = ""
            holder.descView.text = ""
            holder.stampView.text = ""
            holder.countView.text = ""
            return
        }
        holder.titleView.text = item.name
        // A live value of true picks the error color, while false or null picks the title color;
        // the color is set on every bound item so recycled rows are reset.
        holder.titleView.setTextColor(
            ContextCompat.getColor(
                context,
                if (item.live == true) R.color.error else R.color.title
            )
        )
        holder.descView.text = item.desc
        // The modified value is multiplied by 1000 before formatting, so 5 becomes 5000; a null or
        // zero value shows nothing.
        holder.stampView.text = if (item.modified != null && item.modified != 0L)
            DateTime.formatDateTime(item.modified!! * 1000)
        else
            ""
        // A null or zero count leaves the field empty, so only a positive or negative count such
        // as 3 is shown.
        holder.countView.text = if (item.count != null && item.count != 0) item.count.toString() else ""
    }
}
