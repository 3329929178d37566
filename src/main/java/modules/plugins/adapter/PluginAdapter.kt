/*
 * Binds the plugin list held by a PluginPresenter to RecyclerView rows. The row count comes from
 * the presenter's itemCount and the items from its activeItems, so the presenter owns the data and
 * must notify this adapter after each change. Each row shows the icon, name, size, version, a
 * public or private label, a modification date and a status whose text and color follow the
 * pending and installed flags. Taps and long presses go to the optional ItemActionListener with
 * the row's adapter position.
 */
package modules.plugins.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.catalog.model.AppInfo
import app.core.NetworkConfig
import app.ui.callbacks.ItemActionListener
import app.util.DeviceInfo
import app.util2.DateTime
import cloud.calderio.manager.android.R
import modules.plugins.presenter.PluginPresenter

class PluginAdapter(val context: Context, val model: PluginPresenter, val listener: ItemActionListener?) : RecyclerView.Adapter<PluginAdapter.PluginViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PluginViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.adapter_plugins, parent, false)
        return PluginViewHolder(context, v)
    }
    
    /**
     * Positions outside 0 until itemCount give null instead of indexing activeItems, so binding
     * can blank the row rather than throw.
     */
    fun getItem(i: Int): AppInfo? {
        return when(i >= 0 && i < itemCount) {
            true -> model.activeItems[i]
            false -> null
        }
    }

    override fun onBindViewHolder(holder: PluginViewHolder, i: Int) {
        val item = this.getItem(i)
        // A missing item clears every text field; the image view is left as the recycled holder
        // had it.
        if(null == item) {
            holder.titleView.text = ""
            holder.indexView.text = ""
            holder.descView.text = ""
            holder.typeView.text = ""
            holder.stampView.text = ""
            holder.statusView.text = ""
        } else {
            // A non-empty icon is loaded through the shared image loader with the placeholder;
            // otherwise the placeholder is set directly, so a recycled row never keeps an earlier
            // plugin's icon.
            if(!item.icon.isNullOrEmpty()) {
                NetworkConfig.imageLoader.load(item.icon)
                    .placeholder(R.drawable.ic_widgets_black_24dp)
                    .into(holder.imageView)
            } else {
                holder.imageView.setImageResource(R.drawable.ic_widgets_black_24dp)
            }
            holder.titleView.text = item.name
            // A null size is shown as zero bytes.
            holder.descView.text = DeviceInfo.formatBytes(item.size ?: 0)
            // modified is stored in seconds; 0 or missing shows nothing
            holder.stampView.text = item.modified.let { when(it) { null -> "" else -> when(it) { 0L -> ""; else -> DateTime.formatDateTime(it * 1000)} } }
            holder.indexView.text = item.version ?: ""
            // Only type equal to 0 reads as public; any other value, including null, shows
            // private.
            holder.typeView.text = context.getString(item.type.let { when(it) { 0 -> R.string.low_public; else -> R.string.low_private } })
            // Pending is checked first, so a pending plugin shows pending even if installed is
            // true; otherwise installed true gives installed, and false or null gives available.
            // The next line picks the color in the same order, so text and color always agree.
            holder.statusView.text = context.getString(item.pending.let { when(it) { true -> R.string.low_pending; else -> item.installed.let { when(it) { true -> R.string.low_installed; else -> R.string.low_available; } } } })
            holder.statusView.setTextColor(ContextCompat.getColor(context, item.pending.let { when(it) { true -> R.color.pending; else -> item.installed.let { when(it) { true -> R.color.installed; else -> R.color.available; } } } }))
        }
    }

    /**
     * The id is the position itself, so it follows the slot and not the plugin; out of range gives
     * -1.
     */
    override fun getItemId(i: Int): Long {
        return when(i >= 0 && i < itemCount) {
            true -> i.toLong()
            else -> -1
        }
    }

    override fun getItemCount(): Int {
        return model.itemCount
    }


    /**
     * Inner so the click handlers can pass the enclosing adapter to the listener.
     */
    inner class PluginViewHolder(context: Context, itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val titleView = itemView.findViewById<TextView>(R.id.textTitle)
        val descView = itemView.findViewById<TextView>(R.id.textDesc)
        val stampView = itemView.findViewById<TextView>(R.id.textStamp)
        val indexView = itemView.findViewById<TextView>(R.id.textIndex)
        val statusView = itemView.findViewById<TextView>(R.id.textStatus)
        val typeView = itemView.findViewById<TextView>(R.id.textType)
        val layoutView = itemView.findViewById<LinearLayout>(R.id.layoutRow)
        val imageView = itemView.findViewById<ImageView>(R.id.imagePlugin)

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is passed unchecked, so it can be RecyclerView.NO_POSITION (-1)
            // while the row is being removed.
            listener?.onItemClick(this@PluginAdapter, v, adapterPosition)
        }

        override fun onLongClick(v: View?): Boolean {
            // Without a listener the long press returns false and is not consumed; otherwise the
            // listener's result decides.
            return when(listener) {
                null -> false
                else -> listener.onItemLongClick(this@PluginAdapter, v, adapterPosition)
            }
        }
    }
}
