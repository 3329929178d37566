/*
 * Binds the presenter's list of media items to rows of a RecyclerView and passes taps on those
 * rows to an optional listener. The adapter keeps no list of its own. It reads the item count and
 * the items from the ContentPresenter on every call, so the presenter must call the adapter's
 * notify methods after it changes its list. Each row looks up its views once in the holder, and
 * onBindViewHolder then fills them in.
 */
package app.content.adapter

import app.core.NetworkConfig
import app.content.presenter.ContentPresenter
import app.screentime.model.MediaItem
import app.ui.callbacks.ItemActionListener
import app.util2.DateTime

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cloud.calderio.manager.android.R

class ContentAdapter(
    private val context: Context,
    private val model: ContentPresenter,
    val listener: ItemActionListener?
) : RecyclerView.Adapter<ContentAdapter.ContentViewHolder>() {

    /**
     * The row is inflated without attaching it to the parent, because the RecyclerView adds the
     * row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.adapter_contents, parent, false)
        return ContentViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        val item = getItem(position)
        // An out-of-range position gives null, and the row's texts are then blanked so a recycled
        // row shows nothing from its previous item.
        if (item == null) {
            holder.apply {
                title.text = ""
                index.text = ""
                desc.text = ""
                type.text = ""
                stamp.text = ""
                status.text = ""
            }
            return
        }
        holder.apply {
            // Only image and website items with a non-empty thumbnail URL load a remote picture,
            // with the type icon as placeholder while it loads. Every other item shows just the
            // icon.
            if ((item.type == context.getString(R.string.key_image) ||
                        item.type == context.getString(R.string.key_website)) &&
                item.thumb != null && item.thumb != ""
            ) {
                NetworkConfig.imageLoader.load(item.thumb)
                    .placeholder(item.getIconRes(context))
                    .into(image)
            } else {
                image.setImageResource(item.getIconRes(context))
            }
            title.text = item.name
            desc.text = item.getSubtitle(context)
            // modified holds seconds and is multiplied to milliseconds before formatting, so 90
            // becomes 90000. A null or zero value leaves the stamp empty.
            stamp.text =
                if (item.modified != null && item.modified?.toLong() != 0L) DateTime.formatDateTime(
                    item.modified!! * 1000
                ) else ""
            index.text = ""
            type.text = ""
            status.text = ""
        }
    }

    fun getItem(position: Int): MediaItem? {
        return if (position < 0 || itemCount <= position) {
            null
        } else model.activeItems[position]
    }

    override fun getItemCount(): Int {
        return model.itemCount
    }

    /**
     * Ids are the row positions themselves, and -1 is returned outside the list.
     */
    override fun getItemId(position: Int): Long {
        return if (position < 0 || itemCount <= position) {
            -1
        } else position.toLong()
    }

    inner class ContentViewHolder(context: Context, view: View) :
        RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {

        val image: ImageView
        val title: TextView
        val index: TextView
        val type: TextView
        val stamp: TextView
        val desc: TextView
        val status: TextView

        init {
            val layout: LinearLayout = view.findViewById(R.id.layoutRow)
            title = view.findViewById(R.id.textTitle)
            desc = view.findViewById(R.id.textDesc)
            status = view.findViewById(R.id.textStatus)
            stamp = view.findViewById(R.id.textStamp)
            index = view.findViewById(R.id.textIndex)
            type = view.findViewById(R.id.textType)
            image = view.findViewById(R.id.imageContent)
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            listener?.onItemClick(this@ContentAdapter, v, adapterPosition)
        }

        /**
         * Returns false when no listener is set, so the long press is not consumed.
         */
        override fun onLongClick(view: View?): Boolean {
            return listener?.onItemLongClick(
                this@ContentAdapter,
                view,
                adapterPosition
            ) ?: false
        }
    }
}
