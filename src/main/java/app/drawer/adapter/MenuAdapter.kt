/*
 * Supplies the rows of the navigation drawer list. populateItems rebuilds a list of DrawerItems
 * from permission checks, and each row is bound with its icon, title and an optional count. Clicks
 * are not handled here: each holder passes the adapter, the clicked view and its adapter position
 * to the optional ItemActionListener, which can resolve the row with getItem. The list is empty
 * until populateItems runs, and that method calls notifyDataSetChanged itself.
 */
package app.drawer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.controller.item.DrawerItem
import app.permission.PermissionManager
import app.ui.callbacks.ItemActionListener
import cloud.calderio.manager.android.R

class MenuAdapter(private val context: Context, private val listener: ItemActionListener?) : RecyclerView.Adapter<MenuAdapter.MenuHolder>() {
    /**
     * Empty until populateItems runs, so getItemCount is 0 before then.
     */
    private val items = mutableListOf<DrawerItem>()

    fun getItem(position: Int): DrawerItem? {
        // Out-of-range positions give null, including RecyclerView.NO_POSITION (-1), which
        // adapterPosition reports for a holder no longer bound.
        return if (position < 0 || position >= items.size) null else items[position]
    }

    override fun onBindViewHolder(holder: MenuHolder, position: Int) {
        val item = getItem(position)

        if (item == null) {
            // With no item the title is blanked and the icon hidden; INVISIBLE keeps the icon's
            // space in the row.
            holder.titleView.text = ""
            holder.iconView.visibility = View.INVISIBLE
        } else {
            holder.titleView.text = item.title
            // -1 means no count is shown
            val count = if (item.count != -1) item.count.toString() else ""
            // A count of 3 shows "3"; the -1 used by every item populateItems adds shows an empty
            // count.
            holder.countView.text = count
            holder.iconView.setImageResource(item.iconRes)
            holder.rowLayout.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only for layout parameters.
        val view = inflater.inflate(R.layout.adapter_drawer, parent, false)
        return MenuHolder(context, view)
    }

    /**
     * Rebuilds the whole list from the current permissions. Dashboard, profile, settings and about
     * are always added. The rest appear only when PermissionManager grants them. So a row's
     * position shifts with permissions, and the first DrawerItem argument, not the position,
     * identifies the section.
     */
    fun populateItems() {
        // Clearing first lets populateItems run again after permissions change without duplicating
        // rows.
        items.clear()
        items.add(DrawerItem(1, context.getString(R.string.dashboard), R.drawable.ic_dashboard_black_24dp, -1))

        val permissionChecker = PermissionManager

        // requirePermission checks a module name alone, isAllowed a module plus an action; with
        // only contents-list granted the rows are dashboard, contents, profile, settings and
        // about, so contents sits at position 1.
        if (permissionChecker.requirePermission(context, "screens")) {
            items.add(DrawerItem(2, context.getString(R.string.screens), R.drawable.ic_tv_black_24dp, -1))
        }
        if (permissionChecker.isAllowed(context, "contents", "list")) {
            items.add(DrawerItem(3, context.getString(R.string.contents), R.drawable.ic_local_movies_black_24dp, -1))
        }
        if (permissionChecker.requirePermission(context, "plugins")) {
            items.add(DrawerItem(4, context.getString(R.string.plugins), R.drawable.ic_widgets_black_24dp, -1))
        }
        if (permissionChecker.isAllowed(context, "playlists", "list")) {
            items.add(DrawerItem(5, context.getString(R.string.playlists), R.drawable.ic_playlist_play_black_24dp, -1))
        }
        if (permissionChecker.isAllowed(context, "schedules", "list")) {
            items.add(DrawerItem(6, context.getString(R.string.schedules), R.drawable.ic_event_black_24dp, -1))
        }
        // The shop row appears when either check passes.
        if (permissionChecker.requirePermission(context, "purchases") || permissionChecker.isAllowed(context, "accounts", "plan")) {
            items.add(DrawerItem(7, context.getString(R.string.shop), R.drawable.ic_shopping_cart_black_24dp, -1))
        }
        if (permissionChecker.isAllowed(context, "accounts", "get")) {
            items.add(DrawerItem(8, context.getString(R.string.account), R.drawable.ic_work_black_24dp, -1))
        }

        items.add(DrawerItem(9, context.getString(R.string.profile), R.drawable.ic_person_black_24dp, -1))
        items.add(DrawerItem(10, context.getString(R.string.settings), R.drawable.ic_settings_black_24dp, -1))
        items.add(DrawerItem(11, context.getString(R.string.about), R.drawable.ic_info_outline_black_24dp, -1))
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int): Long {
        // The id is the position, not the section number, so it changes when permission checks add
        // or remove rows above.
        return if (position < 0 || position >= items.size) -1 else position.toLong()
    }

    /**
     * An inner class, so the holder can reach the adapter's listener and pass the adapter itself.
     */
    inner class MenuHolder(context: Context, view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val rowLayout = view.findViewById(R.id.layoutRow) as LinearLayout
        val iconView = view.findViewById(R.id.imageIcon) as ImageView
        val titleView = view.findViewById(R.id.textTitle) as TextView
        val countView = view.findViewById(R.id.textCount) as TextView

        init {
            // The whole row view is the click target.
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition may be -1 if the holder was unbound; getItem then returns null.
            listener?.onItemClick(this@MenuAdapter, v, adapterPosition)
        }
    }

}
