/*
 * Shows the presenter's activeItems list as RecyclerView rows and passes taps and long presses to
 * an optional ItemActionListener. The adapter keeps no items of its own: getItemCount asks the
 * presenter for its itemCount, and getItem reads activeItems by position. The presenter must
 * therefore notify the adapter after each change to that list. Each row holder looks up its four
 * text views once and handles clicks and long clicks for the whole row.
 */
package app.playlists.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import playlist.model.Playlist
import app.playlists.presenter.PlaylistPresenter
import app.ui.callbacks.ItemActionListener
import app.util2.DateTime
import cloud.calderio.manager.android.R

class PlaylistAdapter(val context: Context, val model: PlaylistPresenter, val listener: ItemActionListener?): RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {
    inner class PlaylistViewHolder(context: Context, view: View): RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        val titleView: TextView = view.findViewById(R.id.textTitle)
        val descView: TextView = view.findViewById(R.id.textDesc)
        val stampView: TextView = view.findViewById(R.id.textStamp)
        val countView: TextView = view.findViewById(R.id.textCount)

        init {
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION (-1) while a row is being removed or rebound; the
            // listener receives it unchanged, and getItem turns such an index into null.
            listener?.onItemClick(this@PlaylistAdapter, v, adapterPosition)
        }

        override fun onLongClick(view: View?): Boolean {
            // With no listener the long press is reported as not consumed, so the view's default
            // long-press handling still runs.
            return listener?.onItemLongClick(this@PlaylistAdapter, view, adapterPosition) ?: false
        }
    }

    fun getItem(position: Int): Playlist? {
        // Out-of-range positions, including -1, give null; the upper bound comes from the
        // presenter's itemCount rather than from the list's size.
        return if (position < 0 || itemCount <= position) null else model.activeItems[position]
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_playlists, viewGroup, false)
        return PlaylistViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val item = getItem(position)

        // With no item, every field is blanked so a recycled holder shows nothing from its
        // previous row.
        if (item == null) {
            holder.titleView.text = ""
            holder.descView.text = ""
            holder.stampView.text = ""
            holder.countView.text = ""
        } else {
            holder.titleView.text = item.name
            // A live playlist draws its title in the error color; a null live flag counts as not
            // live.
            holder.titleView.setTextColor(ContextCompat.getColor(context, if (item.live == true) R.color.error else R.color.title))
            holder.descView.text = item.description
            // modified is multiplied by 1000 before formatting, so it is read as seconds, e.g.
            // 1700000000 becomes 1700000000000; null or 0 leaves the stamp blank.
            holder.stampView.text = if (item.modified == null || item.modified == 0L) "" else DateTime.formatDateTime(item.modified!! * 1000)
            // A count of 0 shows nothing, a null count passes the check and prints as 0, and 12
            // prints as 12.
            holder.countView.text = if (item.count == 0) "" else (item.count ?: 0).toString()
        }
    }

    override fun getItemId(position: Int): Long {
        // Out-of-range positions get NO_ID; any other position is its own id, e.g. position 3
        // gives 3L.
        if (position < 0 || itemCount <= position) {
            return RecyclerView.NO_ID
        }

        return position.toLong()
    }

    override fun getItemCount(): Int {
        return model.itemCount
    }
}
