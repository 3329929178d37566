/*
 * Shows a list of ContentItem entries as RecyclerView rows, each with a title, a value text, a
 * coloured legend swatch and a progress bar for the item's share of its total. onCreateViewHolder
 * inflates adapter_legend, and the view holder finds the child views once. onBindViewHolder then
 * fills them from the item at that position. The humanReadable flag, fixed at construction,
 * decides how every row's value is written.
 */
package app.dashboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.dashboard.stats.ContentItem
import app.util.DeviceInfo
import app.util2.DialogHelper
import cloud.calderio.manager.android.R

/**
 * The adapter reads items by position and never changes it, so row count and contents follow
 * whatever list was passed in.
 */
class LegendAdapter(private val context: Context, private val items: List<ContentItem>, private val humanReadable: Boolean)
    : RecyclerView.Adapter<LegendAdapter.LegendViewHolder>() {

    /**
     * The child views are looked up once per holder, so binding a recycled row only sets values
     * and does not search the layout again.
     */
    inner class LegendViewHolder(ctx: Context, view: View) : RecyclerView.ViewHolder(view) {
        val layoutRow: LinearLayout = itemView.findViewById(R.id.layoutRow)
        val titleView: TextView = itemView.findViewById(R.id.textTitle)
        val statusView: TextView = itemView.findViewById(R.id.textStatus)
        val legendView: View = itemView.findViewById(R.id.viewLegend)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    }

    /**
     * Returns null instead of throwing when position is outside 0 until items.size, for example -1
     * or items.size, so the caller can clear the row.
     */
    fun getItem(position: Int): ContentItem? {
        return if (position in 0 until items.size) {
            items[position]
        } else null
    }

    override fun onBindViewHolder(holder: LegendViewHolder, position: Int) {
        val item = getItem(position)
        // Both texts are cleared so a recycled row does not keep showing an earlier item's text;
        // the bar, its colours and the swatch keep their previous state.
        if (item == null) {
            holder.titleView.text = ""
            holder.statusView.text = ""
        } else {
            holder.titleView.text = item.title
            // When humanReadable is true, the value is shown as a formatted size. Otherwise the
            // raw number is shown.
            holder.statusView.text = if (humanReadable) DeviceInfo.formatBytes(item.value) else item.value.toString()

            // The bar uses the item's colour over the progressBG track colour, and the swatch gets
            // the same colour so each legend entry matches its bar.
            DialogHelper.style(holder.progressBar, item.color, ContextCompat.getColor(context, R.color.progressBG))
            DialogHelper.setViewColor(holder.legendView, item.color)
            // The ratio is scaled to thousandths, so a value of 30 against a total of 120
            // gives 250. When the total is 0 or negative, the progress is 0 to avoid dividing by
            // zero.
            holder.progressBar.progress = if (item.total > 0) ((item.value.toDouble() / item.total) * 1000).toInt() else 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): LegendViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_legend, parent, false)
        return LegendViewHolder(context, view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Ids are the positions themselves, so an id tracks a slot rather than a particular item; any
     * position out of range yields -1.
     */
    override fun getItemId(position: Int): Long {
        return if (position in 0 until items.size) position.toLong() else -1
    }
}
