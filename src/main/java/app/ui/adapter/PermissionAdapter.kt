/*
 * Shows permission items as switch rows. An item whose action is "*" is a module header, and every
 * other item is a single action keyed "module:action". The constructor sorts the items and the
 * allowed keys into per-module lists, leaving out "*" keys. Clicks in the view holder change
 * selections in place, refresh the whole list and then notify the listener. Rows that nothing
 * allows are dimmed and disabled, and the holder's enabled flag makes clicks on them do nothing.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.account.model.ActionItem
import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper
import cloud.calderio.manager.android.R

class PermissionAdapter(
	val context: Context,
	val items: List<ActionItem>,
	var allowed: List<String>,
	var selections: ArrayList<String>,
	val listener : ItemActionListener?): RecyclerView.Adapter<PermissionAdapter.PermissionViewHolder>() {

	/**
	 * Maps each module to the non-"*" keys in allowed; availableByGroup below does the same from
	 * items.
	 */
	val allowedByGroup = mutableMapOf<String, MutableList<String>>()
	val availableByGroup = mutableMapOf<String, MutableList<String>>()

	init {
		availableByGroup.clear()
		items.apply {
			forEach { item ->
				val action = item.action
				val module = item.module
				// Items with no module or no action are skipped.
				if (module != null && action != null) {
					val key = "$module:$action"
					if (!availableByGroup.containsKey(module)) availableByGroup[module] = mutableListOf()
					// A "*" item still creates an empty entry for its module.
					if (action != "*") availableByGroup[module]?.add(key)
				}
			}
		}

		allowed.forEach { key ->
			val parts = key.split(":")
			if (parts.size == 2) {
				val group = parts[0]
				if (!allowedByGroup.containsKey(group)) allowedByGroup[group] = mutableListOf()
				if (parts[1] != "*") allowedByGroup[group]?.add(key)
			}
		}
	}

	override fun onBindViewHolder(
		holder: PermissionViewHolder,
		position: Int
	) {
		val item = getItem(position)
		if (item == null) {
			holder.headerText.text = ""
			holder.titleText.text = ""
		} else {
			val action = item.action
			val module = item.module
			// Padding in dp: a header gets 15 on top in the first row and 5 elsewhere, an action
			// row gets 0, and every row gets 15 at the bottom.
			var top = 15f
			val bottom = 15f
			var active = false
			if (action == "*") {
				top = if (position == 0) 15f else 5f
				holder.headerText.visibility = View.VISIBLE
				holder.titleText.visibility = View.GONE
				holder.headerText.text = item.title
			} else {
				top = 0f
				holder.headerText.visibility = View.GONE
				holder.titleText.visibility = View.VISIBLE
				holder.titleText.text = item.title
			}
			if (module != null) {
				if (action == "*") { // group
					if (module == "purchases") print("purchase")
					val alloweds = allowedByGroup[module] ?: emptyList()
					val selectedInGroup = findSelections(module)
					// Only counts are compared: with 3 allowed keys and 3 matching selections the
					// group switch is on, and with none allowed it is always off.
					val checked = alloweds.isNotEmpty() && alloweds.size == selectedInGroup.size
					holder.permissionSwitch.isChecked = checked
					// A group row is enabled when at least one of its actions is allowed.
					active = alloweds.isNotEmpty()
				} else { // individual action
					val key = "$module:$action"
					holder.permissionSwitch.isChecked = selections.contains(key)
					// An action row is enabled only when its exact key appears in allowed.
					active = allowed.contains(key)
				}
			}
			if (active) {
				holder.rowLayout.isClickable = true
				holder.permissionSwitch.isEnabled = true
				holder.rowLayout.alpha = 1.0f
				holder.setActive(true)
			} else {
				holder.rowLayout.isClickable = false
				holder.permissionSwitch.isEnabled = false
				holder.rowLayout.alpha = 0.5f
				holder.setActive(false)
			}
			// dpToPx turns the dp values into pixel padding.
			holder.rowLayout.setPadding(0,DialogHelper.dpToPx(top).toInt(),0,DialogHelper.dpToPx(bottom).toInt())
		}
	}

	/**
	 * Collects selections that start with the group text and don't end in "*"; onBindViewHolder
	 * and onClick compare this count with allowedByGroup.
	 */
	fun findSelections(group: String): List<String> {
		val filtered = mutableListOf<String>()
		selections.forEach { key ->
			if (key.startsWith(group) && !key.endsWith("*")) {
				filtered.add(key)
			}
		}
		return filtered
	}

	override fun getItemCount(): Int {
		return items.size
	}

	override fun getItemId(position: Int): Long {
		// The position is used as the stable id, with -1 for any out-of-range position.
		return if (position < 0 || getItemCount() <= position) -1 else position.toLong()
	}

	fun getItem(position: Int): ActionItem? {
		return if (position < 0 || getItemCount() <= position) null else items[position]
	}

	override fun onCreateViewHolder(
		parent: ViewGroup,
		viewType: Int
	): PermissionViewHolder {
		val inflater = LayoutInflater.from(context)
		val view: View = inflater.inflate(R.layout.adapter_permission, parent, false)
		return PermissionViewHolder(context, view)
	}

	inner class PermissionViewHolder(context: Context, view: View): RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
		/**
		 * The layout's root must be a LinearLayout, or this cast throws.
		 */
		val rowLayout: LinearLayout = view as LinearLayout
		val headerText: TextView = view.findViewById(R.id.textHeader)
		val titleText: TextView = view.findViewById(R.id.textTitle)
		val permissionSwitch: Switch = view.findViewById(R.id.switchPermission)

		/**
		 * Holds the active state from the last bind; onClick ignores taps while it is false.
		 */
		private var enabled = false
		fun setActive(active: Boolean) {
			enabled = active
		}

		init {
			// The switch and the row share one handler, so tapping either one toggles the same
			// selection.
			permissionSwitch.setOnClickListener(this)
			view.setOnClickListener(this)
			view.setOnLongClickListener(this)
		}

		override fun onClick(v: View) {
			if (enabled) {
				val position = adapterPosition
				// A tap before the list is laid out again after the last toggle's full refresh finds
				// no position and is dropped.
				if (position == RecyclerView.NO_POSITION) return
				val item = items[position]
				val module = item.module
				val action = item.action
				if (module != null && action != null) {
					if (action == "*") { // group
						val alloweds = allowedByGroup[module] ?: emptyList()
						val selectedInGroup = findSelections(module)
						// When every allowed key is selected, a group tap clears them. Otherwise
						// it removes them first, so adding them back doesn't create duplicates.
						if (alloweds.size == selectedInGroup.size) {
							selections.removeAll(alloweds)
						} else {
							selections.removeAll(alloweds)
							selections.addAll(alloweds)
						}
					} else { // individual action
						val key = "$module:$action"
						if (selections.contains(key)) {
							selections.remove(key)
						} else {
							selections.add(key)
						}
					}
				}
				// A full refresh is needed because a group tap changes several action rows, and an
				// action tap can change the group switch.
				notifyDataSetChanged()
				listener?.onItemClick(this@PermissionAdapter, v, position)
			}
		}
		override fun onLongClick(view: View): Boolean {
			// Long clicks reach the listener even on disabled rows.
			return listener?.onItemLongClick(this@PermissionAdapter, view, adapterPosition) ?: false
		}
	}
}
