/*
 * Binds the schedule entries held by an ActionListPresenter to RecyclerView rows, one row layout
 * per entry. Each bind picks a row filler by what the ScheduleItem carries, checked in order:
 * media content, then plugin, then playlist, and an empty MediaItem when none is set. When
 * showDetails is on, schedule fields (date range, duration, interval, position, frequency,
 * transition) are written over what the filler put in the row. Row clicks, long clicks and
 * drag-handle touches go to the optional ItemActionListener with the holder's adapter position,
 * and moveItem reorders the presenter's list to match a drag.
 */
package app.actions.ui

import app.action.presenter.ActionListPresenter
import app.catalog.model.AppInfo
import app.core.NetworkConfig
import app.schedule.model.ScheduleItem
import app.screentime.model.MediaItem
import app.ui.callbacks.ItemActionListener
import app.util2.DateTime
import playlist.model.Playlist

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cloud.calderio.manager.android.R

/**
 * showDetails is a public var, but changing it does not notify the adapter, so rows only reflect a
 * new value on their next bind.
 */
class ActionsAdapter(private val context: Context, private val model: ActionListPresenter, var showDetails: Boolean
                          , val listener: ItemActionListener?) :
        RecyclerView.Adapter<ActionsAdapter.ActionViewHolder>() {
    /**
     * Controls whether drag handles are shown, and is changed only through setSelectable or
     * setSelectableQuietly.
     */
    var isSelectable = false
        private set

    /**
     * Returns null for any position outside 0 until itemCount, so a stale position blanks the row
     * instead of throwing. The bound comes from the presenter's itemCount while the lookup reads
     * activeItems, so the two must agree in size.
     */
    fun getItem(position: Int): ScheduleItem? {
        if (position < 0 || itemCount <= position)
            return null
        return model.activeItems[position]
    }

    override fun getItemCount(): Int {
        return this.model.itemCount
    }

    /**
     * Ids are the position itself, and -1 for an out-of-range position.
     */
    override fun getItemId(position: Int): Long {
        if (position < 0 || itemCount <= position)
            return -1
        return position.toLong()
    }

    override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
        val item = getItem(position)
        // For a null item only the six text views are cleared, while the image, title color and
        // handle visibility keep whatever an earlier bind left in the recycled view.
        if (item == null) {
            holder.titleView.text = ""
            holder.indexView.text = ""
            holder.descView.text = ""
            holder.typeView.text = ""
            holder.stampView.text = ""
            holder.statusView.text = ""

        } else {
            val child = item.content
            val widget = item.plugin
            val playlist = item.playlist
            if (child != null) {
                bindMediaItem(holder, child)
            } else if (widget != null) {
                bindWidgetItem(holder, widget)
            } else if (playlist != null) {
                bindPlaylistItem(holder, playlist)
            } else {
                // An item with no content, plugin or playlist is drawn as a default MediaItem, so
                // the row still gets an icon and its title color reset.
                bindMediaItem(holder, MediaItem())
            }

            if (showDetails) {
                // Only schedule items get a time range in stampView, and other containers keep the
                // stamp set by the filler above.
                if (item.container == "schedule") {
                    val dates = ArrayList<String>()
                    val times = ArrayList<String>()
                    var start: Long = -1
                    // start and stop are seconds, and null and -1 both mean unset. They are
                    // multiplied by 1000 because DateTime takes milliseconds, so 90 becomes 90000.
                    if (item.start != null && item.start != -1L) {
                        start = (item.start!!) * 1000
                    }
                    var end: Long = -1
                    if (item.stop != null && item.stop != -1L) {
                        end = (item.stop!!) * 1000
                    }

                    // With both ends set, the text becomes "MMM dd yyyy - MMM dd yyyy • HH:mm -
                    // HH:mm", and with only start it is "MMM dd yyyy • HH:mm". With neither, the
                    // stamp is set to an empty string, clearing the filler's modified date.
                    if (start != -1L) {
                        dates.add(DateTime.formatWithPattern("MMM dd yyyy", start))
                        times.add(DateTime.formatWithPattern("HH:mm", start))
                    }
                    if (end != -1L) {
                        dates.add(DateTime.formatWithPattern("MMM dd yyyy", end))
                        times.add(DateTime.formatWithPattern("HH:mm", end))
                    }

                    var timeStr = ""
                    if (dates.size > 0) {
                        timeStr += dates.joinToString(" - ")
                    }
                    if (times.size > 0) {
                        // Each endpoint adds to both lists, so times are present only when dates
                        // are, and the separator is always inserted here.
                        timeStr += if (timeStr.isEmpty()) "" else " $bullet "
                        timeStr += times.joinToString(" - ")
                    }

                    holder.stampView.text = timeStr
                }
                val duration = item.duration
                // An unset (null) or 0 duration shows the default label.
                var desc = if (duration == null || duration == 0) context.getString(R.string.default_)
                            else DateTime.formatClock(context, duration.toLong())
                // The interval is appended only for custom-frequency schedule items. Like the
                // duration, an unset or 0 interval shows the default label.
                if (item.container == "schedule" && item.frequency == "custom") {
                    desc += " $bullet "
                    desc += if (item.interval == null || item.interval == 0)
                                context.getString(R.string.default_)
                            else  DateTime.formatClock(context, item.interval!!.toLong())
                }
                holder.descView.text = desc

                // These overwrite the empty strings set by the media and widget fillers, and on
                // playlist rows they replace whatever typeView and statusView held before.
                holder.indexView.text = item.position.toString()
                holder.typeView.text = item.frequency ?: ""
                holder.statusView.text = item.transition
            }

            // Handle visibility is set only for non-null items.
            holder.handleButton.visibility = if (isSelectable) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.adapter_actions, parent, false)
        return ActionViewHolder(context, itemView)
    }

    /**
     * Forces a full refresh so every visible row re-evaluates handle visibility.
     * setSelectableQuietly changes only the flag, so visible rows keep their old handle state
     * until rebound.
     */
    fun setSelectable(selectable: Boolean) {
        this.isSelectable = selectable
        notifyDataSetChanged()
    }

    fun setSelectableQuietly(selectable: Boolean) {
        this.isSelectable = selectable
    }

    /**
     * Removes and then inserts in the presenter, so the entry lands at toPosition of the shortened
     * list, and then reports a single move. If fromPosition has no item, the whole list is
     * refreshed instead.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val movedItem = model.getItem(fromPosition)
        if(movedItem != null) {
            model.removeItem(fromPosition)
            model.insertItem(toPosition, movedItem)
            notifyItemMoved(fromPosition, toPosition)
        } else {
            notifyDataSetChanged()
        }
    }

    fun bindMediaItem(holder: ActionViewHolder, child: MediaItem) {
        // Only image and website media with a non-empty thumb load a remote picture, with the type
        // icon as placeholder, and all other media show the icon directly.
        if ((child.type == context.getString(R.string.key_image) || child.type == context.getString(R.string.key_website)) && child.thumb != null && child.thumb != "") {
            NetworkConfig.imageLoader.load(child.thumb).placeholder(child.getIconRes(context)).into(holder.imageView)
        } else {
            holder.imageView.setImageResource(child.getIconRes(context))
        }
        holder.titleView.text = child.name

        holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.title))

        holder.descView.text = child.getSubtitle(this.context)
        // modified is in seconds, and null or 0 leaves the stamp empty.
        val stamp = if (child.modified == null || child.modified == 0L) "" else DateTime.formatDateTime((child.modified!!) * 1000)
        holder.stampView.text = stamp

        holder.indexView.text = ""
        holder.typeView.text = ""
        holder.statusView.text = ""
    }

    fun bindPlaylistItem(holder: ActionViewHolder, item: Playlist) {
        holder.imageView.setImageResource(R.drawable.ic_playlist_play_black_24dp)
        holder.titleView.text = item.name

        // Live playlists get the error color on the title, and any other value, including null,
        // gets the normal title color. This reset is needed because holders are recycled.
        if (item.live == true)
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.error))
        else
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.title))

        holder.descView.text = item.description
        // Playlist modified is in seconds, like the media and widget dates. This binder also
        // leaves typeView and statusView untouched.
        val stamp = if (item.modified == null) "" else DateTime.formatDateTime((item.modified!!) * 1000)
        holder.stampView.text = stamp
        holder.indexView.text = ""
    }

    fun bindWidgetItem(holder: ActionViewHolder, item: AppInfo) {
        // The widget icon is loaded from its string when it is non-empty, and otherwise a fixed
        // widget drawable is shown.
        if (item.icon != null && item.icon!!.isNotEmpty()) {
            NetworkConfig.imageLoader.load(item.icon).into(holder.imageView)
        } else {
            holder.imageView.setImageResource(R.drawable.ic_widgets_black_24dp)
        }
        holder.titleView.text = item.name
        holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.title))

        holder.descView.text = item.description
        val stamp = if (item.modified == null || item.modified == 0L) "" else DateTime.formatDateTime((item.modified!!) * 1000)
        holder.stampView.text = stamp

        holder.indexView.text = ""
        holder.typeView.text = ""
        holder.statusView.text = ""
    }

    /**
     * Looks up the row views once per holder, and wires click and long click on the whole row, and
     * touch on the handle, to the adapter's listener.
     */
    inner class ActionViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView)
            , View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        var rowLayout: LinearLayout
        var titleView: TextView
        var descView: TextView
        var stampView: TextView
        var indexView: TextView
        var statusView: TextView
        var typeView: TextView
        var imageView: ImageView
        var handleButton: ImageButton

        override fun onClick(v: View) {
            // adapterPosition can be RecyclerView.NO_POSITION while the holder is being removed,
            // and it is passed on unchanged.
            listener?.onItemClick(this@ActionsAdapter, v, adapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            // Without a listener, long clicks are not consumed.
            return listener?.onItemLongClick(this@ActionsAdapter, v, adapterPosition) ?: false
        }

        /**
         * Only ACTION_DOWN reaches the listener, so a drag can start as soon as the handle is
         * pressed. Returning true consumes every touch on the handle, whether or not a listener is
         * set.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event != null && event.actionMasked ==  MotionEvent.ACTION_DOWN) {
                listener?.onItemTouch(this@ActionsAdapter, v, adapterPosition)
            }
            return true
        }

        init {
            rowLayout = itemView.findViewById(R.id.layoutRow)
            titleView = itemView.findViewById(R.id.textTitle)
            descView = itemView.findViewById(R.id.textDesc)
            stampView = itemView.findViewById(R.id.textStamp)
            indexView = itemView.findViewById(R.id.textIndex)
            statusView = itemView.findViewById(R.id.textStatus)
            typeView = itemView.findViewById(R.id.textType)
            imageView = itemView.findViewById(R.id.imageContent)
            handleButton = itemView.findViewById(R.id.buttonHandle)

            handleButton.setOnTouchListener(this)

            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

    }

    companion object {
        /**
         * This bullet separates the dates from the times, and the duration from the interval.
         */
        const val bullet =  "\u2022"
    }
}
