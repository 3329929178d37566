/*
 * Shows a fixed list of KeyValue entries in a RecyclerView. Each row shows a title and a check
 * mark. The check mark is visible only on the row whose position equals selectedPosition. Row
 * clicks go to the optional listener, together with this adapter and the holder's current
 * position. The checked row changes only when outside code calls setSelectedPosition, which
 * rebinds every row.
 */
package app.screen.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.device.status.KeyValue
import app.ui.callbacks.ItemActionListener
import cloud.calderio.manager.android.R

class ControlItemAdapter(private val context: Context, private val items: List<KeyValue>, val listener: ItemActionListener?) : RecyclerView.Adapter<ControlItemAdapter.ControlItemViewHolder>() {

    /**
     * Starts at -1, so no row is checked until a position is set, because no bound position can
     * equal -1.
     */
    private var selectedPosition: Int = -1

    // View holder
    inner class ControlItemViewHolder(context: Context, view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val titleView: TextView
        val checkView: ImageView

        init {
            val layoutRow = view.findViewById<LinearLayout>(R.id.layoutRow)
            titleView = view.findViewById<View>(R.id.textTitle) as TextView
            checkView = view.findViewById(R.id.imageCheck)

            // attach listener
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and it is passed on unchanged.
            listener?.onItemClick(this@ControlItemAdapter, v, adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ControlItemViewHolder {
        // create item view
        val itemView = LayoutInflater.from(context).inflate(R.layout.adapter_control_item, parent, false)

        // create view holder
        return ControlItemViewHolder(context, itemView)
    }

    override fun onBindViewHolder(holder: ControlItemViewHolder, position: Int) {
        // get item at position
        val item = getItem(position)

        // set data
        if (item == null) {
            // Out-of-range positions get a blank title and a hidden check, so a recycled holder
            // does not keep another row's content.
            holder.titleView.text = ""
            holder.checkView.visibility = View.INVISIBLE
        }
        else {
            holder.titleView.text = item.title
            holder.checkView.visibility = if (selectedPosition == position) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // The id is simply the position. Positions outside 0 until itemCount give NO_ID.
        return if (position < 0 || position >= itemCount) RecyclerView.NO_ID else position.toLong()
    }

    fun getItem(position: Int): KeyValue? {
        return if (position < 0 || position >= itemCount) null else items[position]
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds everything because both the old and the new checked rows must redraw. For
        // example, moving from 2 to 5 changes rows 2 and 5.
        notifyDataSetChanged()
    }
}
