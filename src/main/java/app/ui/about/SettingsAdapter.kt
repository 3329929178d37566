/*
 * Shows the settings list from the given SettingItem list, with each row's layout chosen by the
 * item's kind. Whether a row is enabled and whether a switch is on are asked of the listener at
 * every bind, so the adapter keeps no state of its own. Switch flips are sent to the listener with
 * the item's id, and row taps with the adapter position. With no listener, rows are enabled,
 * switches show off and taps do nothing.
 */
package app.ui.about

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.settings.SettingItem
import app.ui.settings.SettingsListener
import cloud.calderio.manager.android.R

/**
 * The settings rows: section headers, on/off options whose switch state the listener keeps, and
 * text rows with a value. A tap on any row goes to the listener's onItemSelected.
 */
class SettingsAdapter(private val activity: Activity, private val items: ArrayList<SettingItem>, private val listener: SettingsListener?) :
    RecyclerView.Adapter<SettingsAdapter.RowHolder>() {

    /**
     * An out-of-range position such as -1 or items.size gives null instead of throwing.
     */
    fun getItem(position: Int): SettingItem? {
        return if (position in 0 until items.size) items[position] else null
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type is the item's kind. A position with no item falls back to the text layout.
     */
    override fun getItemViewType(position: Int): Int = getItem(position)?.kind ?: SettingItem.Factory.TEXT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        // Every kind other than SECTION and OPTION, including TEXT, gets the text layout.
        val layout = when (viewType) {
            SettingItem.Factory.SECTION -> R.layout.adapter_settings_section
            SettingItem.Factory.OPTION -> R.layout.adapter_settings_option
            else -> R.layout.adapter_settings_text
        }
        // Passing the parent gives the row its layout params, and attachToRoot is false because
        // RecyclerView adds the view itself.
        return RowHolder(LayoutInflater.from(activity).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = getItem(position) ?: return
        val enabled = listener?.isItemEnabled(position) ?: true
        holder.titleView.text = item.title
        holder.itemView.isEnabled = enabled
        val switchView = holder.switchView
        if (switchView != null) {
            // The switch state is looked up by the setting id, not by the position.
            val on = listener?.isSwitchOn(item.type) ?: false
            // The listener is dropped while the state is set, so binding reports no change.
            switchView.setOnCheckedChangeListener(null)
            switchView.isChecked = on
            switchView.isEnabled = enabled
            // Holders are recycled, so each bind replaces the callback so that it reports the
            // current item's id.
            switchView.setOnCheckedChangeListener { _, checked -> listener?.onSwitchChanged(item.type, checked) }
            // An option row shows onText when on and offText when off. offText defaults to "".
            holder.descView?.text = if (on) item.description else item.offText
        } else {
            holder.descView?.text = item.description
        }
    }

    inner class RowHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val titleView: TextView = view.findViewById(R.id.textTitle)
        /**
         * This is null in layouts that lack the view, and that is why the row kinds are told apart
         * by switchView in bind.
         */
        val descView: TextView? = view.findViewById(R.id.textDesc)
        val switchView: Switch? = view.findViewById(R.id.switchOption)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            listener?.onItemSelected(this@SettingsAdapter, v, adapterPosition)
        }
    }
}
