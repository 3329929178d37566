/*
 * Turns the dashboard snapshot held in ScreenTimeManager into a RecyclerView of cards. update()
 * rebuilds the ordered list of categories from the sections that are present and permitted.
 * getItemViewType maps each category to a contents, storage or stats layout, or a placeholder, and
 * onCreateViewHolder inflates the matching holder. onBindViewHolder then rereads the snapshot to
 * fill that holder. The contents and storage cards fill a row list that they share with a
 * LegendAdapter, then draw a ring chart from the same list, and a tap on any card's row goes to
 * the listener with the adapter position.
 */
package app.dashboard.adapter

import app.dashboard.presenter.DashboardPresenter
import app.dashboard.stats.ContentItem
import app.dashboard.stats.ContentStats
import app.dashboard.stats.DashboardSection
import app.dashboard.stats.ItemCategory
import app.dashboard.stats.PlaylistStats
import app.dashboard.stats.PluginStats
import app.dashboard.stats.ScheduleStats
import app.dashboard.stats.ScreenStats
import app.dashboard.stats.StorageStats
import app.dashboard.stats.UserStats
import app.permission.PermissionManager
import app.session.ScreenTimeManager
import app.ui.callbacks.ItemActionListener
import app.util.DeviceInfo
import app.util2.DialogHelper

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.CountingTextView

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry

/**
 * The presenter is used only by clearItems, and the snapshot itself is read from ScreenTimeManager
 * rather than from it. A null listener makes card taps do nothing.
 */
class DashboardAdapter(val context: Context, private var model: DashboardPresenter, var listener: ItemActionListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Ordered categories, one per card. update rebuilds it and clearItems empties it. getItem,
     * getItemViewType and getItemId all index into it by adapter position.
     */
    private var items: ArrayList<ItemCategory> = ArrayList()
    /**
     * Any position outside 0 to size-1 gives null instead of an exception. For example, position 3
     * with three cards is null, and onBindViewHolder then blanks the card's title.
     */
    fun getItem(position: Int): ItemCategory? {
        return if (position in 0 until items.size) {
            items[position]
        } else null
    }

    /**
     * Empties the presenter's items as well as this list, then redraws with no cards until update
     * runs again.
     */
    fun clearItems() {
        model.clearItems()
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Shared by both chart cards. The chart draws no legend, description or slice labels, because
     * the names and colours are shown by the LegendAdapter list beside it. A hole radius of 70
     * with a transparent hole turns the pie into a ring.
     */
    private fun stylePieChart(pie: PieChart) {
        pie.rotationAngle = 0f
        pie.legend.isEnabled = false
        pie.description.isEnabled = false
        pie.setDrawEntryLabels(false)
        pie.setTransparentCircleRadius(0f)
        pie.setHoleRadius(70f)
        pie.setHoleColor(Color.TRANSPARENT)
    }

    /**
     * Each slice's size is the item's value divided by its total as a float, so a legend row
     * built from 250 and 1000 gets a 0.25 share. The slice colour is taken from the item's color
     * field. Slices and colours share an index, so the colours array lines up with the entries one
     * to one.
     */
    private fun bindPieData(pie: PieChart, contentItems: List<ContentItem>) {
        val colors = IntArray(contentItems.size)
        val entries: MutableList<PieEntry> = mutableListOf()
        for (i in contentItems.indices) {
            contentItems[i].let {
                // A missing (zero) total leaves the item's own value as its slice; the chart takes
                // slices as shares of their sum.
                entries.add(PieEntry(if (it.total > 0) 1.0f * it.value / it.total else it.value.toFloat(), it.title))
                colors[i] = it.color
            }
        }
        // Alpha 255 keeps the item colours fully opaque. A slice space of zero keeps slices
        // touching, and a selection shift of zero stops a tapped slice from sliding out.
        val dataSet = PieDataSet(entries, context.getString(R.string.contents)).apply {
            setColors(colors, 255)
            sliceSpace = 0f
            selectionShift = 0f
        }
        // The value text is transparent, so the numbers stay in the data but are never visible on
        // the slices.
        val pieData = PieData(dataSet).apply {
            setValueTextSize(10f)
            setValueTextColor(Color.TRANSPARENT)
        }
        pie.data = pieData
        // The ring sweeps in over 1000 ms on every bind, including when a recycled holder is
        // rebound.
        pie.animateY(1000, Easing.EaseInOutCubic)
    }

    /**
     * Branches on the holder's class, and inside each branch checks that the item fits. A Contents
     * or Storage holder given another non-null category keeps its old texts but ends with an empty
     * legend and chart.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when {
            holder is ContentsViewHolder -> {
                // The row list is the same instance the legend adapter reads. Clearing it first
                // stops a recycled holder from showing the previous card's rows once the legend is
                // notified below.
                holder.items.clear()
                if (item == null) {
                    holder.titleText.text = ""
                } else if (item == ItemCategory.Contents) {
                    // An empty ContentStats stands in when no snapshot or contents section is
                    // loaded, so binding never needs the data to have arrived.
                    val contents = ScreenTimeManager.dashboardData?.contents ?: ContentStats()
                    holder.titleText.text = context.getString(R.string.contents)
                    // A null total counts as zero. That shows the empty text and hides the chart
                    // box, while the counter animates to 0.
                    val total = (contents.total ?: 0).toLong()
                    holder.totalText.animateTo(total.toDouble())
                    holder.emptyText.visibility = if (total == 0L) View.VISIBLE else View.INVISIBLE
                    holder.boxLayout.visibility = if (total == 0L) View.INVISIBLE else View.VISIBLE
                    val moduleItems = ArrayList<ContentItem>()
                    // Only types with a positive count become rows, so a null or zero count adds
                    // neither a legend row nor a slice. Each row carries the overall total: 40
                    // videos out of 160 items gives a 0.25 slice.
                    if (contents.videos != null && contents.videos > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.videos), contents.videos.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_video)))
                    }
                    if (contents.images != null && contents.images > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.images), contents.images.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_image)))
                    }
                    if (contents.websites != null && contents.websites > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.websites), contents.websites.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_website)))
                    }
                    if (contents.plugins != null && contents.plugins > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.plugins), contents.plugins.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_plugin)))
                    }
                    if (contents.audios != null && contents.audios > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.audios), contents.audios.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_audio)))
                    }
                }
                // Runs even when no rows were added, so an empty section shows an empty legend and
                // an empty ring.
                holder.itemAdapter.notifyDataSetChanged()
                bindPieData(holder.pieChart, holder.items)
            }
            holder is StorageViewHolder -> {
                holder.items.clear()
                if (item == null) {
                    holder.titleText.text = ""
                } else if (item == ItemCategory.Storage) {
                    // An empty StorageStats stands in when the storage section is missing, which
                    // gives zero used and zero total.
                    val storageUsage = ScreenTimeManager.dashboardData?.storage ?: StorageStats()
                    holder.titleText.text = context.getString(R.string.storage)
                    val total = storageUsage.total ?: 0
                    val used = storageUsage.used ?: 0
                    // A zero total gives 0 instead of dividing by zero. For example, 750 used of
                    // 1000 gives 75.0: the counter animates to 75 and the progress bar takes the
                    // truncated Int 75.
                    val percent = if (total > 0) (used.toDouble() / total * 100.0) else 0.0
                    // GONE rather than INVISIBLE, so a card with nothing used collapses the box
                    // and leaves no gap.
                    holder.boxLayout.visibility = if (used == 0L) View.GONE else View.VISIBLE
                    holder.usageText.text = String.format(context.getString(R.string.format_used), DeviceInfo.formatBytes(used))
                    holder.totalText.text = DeviceInfo.formatBytes(total)
                    holder.percentText.animateTo(percent)
                    holder.progressBar.progress = percent.toInt()
                    // Null details add no rows. Each row's share is taken against the storage
                    // total, not the used amount: 200 bytes of videos in a 1000-byte total gives
                    // 0.2 even if only 400 bytes are used.
                    val details = storageUsage.details
                    if (details != null && details.videos != null && details.videos > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.videos), details.videos.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_video)))
                    }
                    if (details != null && details.images != null && details.images > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.images), details.images.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_image)))
                    }
                    if (details != null && details.audios != null && details.audios > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.audios), details.audios.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_audio)))
                    }
                    if (details != null && details.plugins != null && details.plugins > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.plugins), details.plugins.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_plugin)))
                    }
                    if (details != null && details.files != null && details.files > 0) {
                        holder.items.add(ContentItem(context.getString(R.string.files), details.files.toLong(), total, ContextCompat.getColor(context, R.color.dashboard_file)))
                    }
                }
                // As with contents, the legend and ring are refreshed even when the breakdown
                // produced no rows.
                holder.itemAdapter.notifyDataSetChanged()
                bindPieData(holder.pieChart, holder.items)
            }
            // One layout serves five categories. The three number views keep their screen names
            // but hold different fields per category; for plugins they show owned, installed and
            // pending. Every text is overwritten on each bind, because a holder may be recycled
            // across these categories.
            holder is StatsViewHolder -> {
                if (item == null) {
                    holder.titleText.text = ""
                    holder.totalText.text = ""
                    holder.activeText.text = ""
                    holder.onlineText.text = ""
                    holder.infoTotalText.text = ""
                    holder.infoActiveText.text = ""
                    holder.infoOnlineText.text = ""
                } else when (item) {
                    ItemCategory.Screens -> {
                        val screens = ScreenTimeManager.dashboardData?.screens ?: ScreenStats()
                        holder.titleText.text = context.getString(R.string.screens)
                        holder.totalText.text = screens.total.toString()
                        holder.activeText.text = screens.active.toString()
                        holder.onlineText.text = screens.online.toString()
                        holder.infoTotalText.text = context.getString(R.string.low_total)
                        holder.infoActiveText.text = context.getString(R.string.low_active)
                        holder.infoOnlineText.text = context.getString(R.string.low_online)
                    }
                    ItemCategory.Plugins -> {
                        val plugins = ScreenTimeManager.dashboardData?.plugins ?: PluginStats()
                        holder.titleText.text = context.getString(R.string.plugins)
                        holder.totalText.text = plugins.owned.toString()
                        holder.activeText.text = plugins.installed.toString()
                        holder.onlineText.text = plugins.pending.toString()
                        holder.infoTotalText.text = context.getString(R.string.low_owned)
                        holder.infoActiveText.text = context.getString(R.string.low_installed)
                        holder.infoOnlineText.text = context.getString(R.string.low_pending)
                    }
                    ItemCategory.Schedules -> {
                        val schedules = ScreenTimeManager.dashboardData?.schedules ?: ScheduleStats()
                        holder.titleText.text = context.getString(R.string.schedules)
                        holder.totalText.text = schedules.total.toString()
                        holder.activeText.text = schedules.active.toString()
                        holder.onlineText.text = schedules.actions.toString()
                        holder.infoTotalText.text = context.getString(R.string.low_total)
                        holder.infoActiveText.text = context.getString(R.string.low_active)
                        holder.infoOnlineText.text = context.getString(R.string.low_actions)
                    }
                    ItemCategory.Playlists -> {
                        val playlists = ScreenTimeManager.dashboardData?.playlists ?: PlaylistStats()
                        holder.titleText.text = context.getString(R.string.playlists)
                        holder.totalText.text = playlists.total.toString()
                        holder.activeText.text = playlists.active.toString()
                        holder.onlineText.text = playlists.actions.toString()
                        holder.infoTotalText.text = context.getString(R.string.low_total)
                        holder.infoActiveText.text = context.getString(R.string.low_active)
                        holder.infoOnlineText.text = context.getString(R.string.low_actions)
                    }
                    ItemCategory.Users -> {
                        val users: UserStats = ScreenTimeManager.dashboardData?.users ?: UserStats()
                        holder.titleText.text = context.getString(R.string.users)
                        holder.totalText.text = users.total.toString()
                        holder.activeText.text = users.active.toString()
                        holder.onlineText.text = users.pending.toString()
                        holder.infoTotalText.text = context.getString(R.string.low_total)
                        holder.infoActiveText.text = context.getString(R.string.low_active)
                        holder.infoOnlineText.text = context.getString(R.string.low_pending)
                    }
                    else -> {}
                }
                // The three column colours are reapplied on every bind, including when the item is
                // null.
                holder.totalText.setTextColor(ContextCompat.getColor(context, R.color.dashboard_left))
                holder.activeText.setTextColor(ContextCompat.getColor(context, R.color.dashboard_center))
                holder.onlineText.setTextColor(ContextCompat.getColor(context, R.color.dashboard_right))
            }
        }
    }

    /**
     * The viewType codes come from getItemViewType. Any code other than the three known sections
     * inflates the placeholder layout, which has no bound views.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == DashboardSection.Content.code) {
            ContentsViewHolder(context, LayoutInflater.from(context).inflate(R.layout.adapter_dashboard_contents, parent, false))
        } else if (viewType == DashboardSection.Storage.code) {
            StorageViewHolder(context, LayoutInflater.from(context).inflate(R.layout.adapter_dashboard_storage, parent, false))
        } else if (viewType == DashboardSection.Stats.code) {
            StatsViewHolder(context, LayoutInflater.from(context).inflate(R.layout.adapter_dashboard_stats, parent, false))
        } else {
            UnknownViewHolder(context, LayoutInflater.from(context).inflate(R.layout.adapter_dashboard_unknown, parent, false))
        }
    }

    /**
     * Five categories share the stats code, so RecyclerView can hand a Screens holder to a Users
     * card. onBindViewHolder relies on fully rewriting those views.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            ItemCategory.Storage -> DashboardSection.Storage.code
            ItemCategory.Contents -> DashboardSection.Content.code
            ItemCategory.Screens -> DashboardSection.Stats.code
            ItemCategory.Plugins -> DashboardSection.Stats.code
            ItemCategory.Playlists -> DashboardSection.Stats.code
            ItemCategory.Schedules -> DashboardSection.Stats.code
            ItemCategory.Users -> DashboardSection.Stats.code
            else -> DashboardSection.Unknown.code
        }
    }

    /**
     * The id is just the position, so it changes whenever update reorders or drops categories.
     * Positions outside the list give -1.
     */
    override fun getItemId(position: Int): Long {
        return if (position in 0 until items.size) {
            position.toLong()
        } else {
            -1L
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Rebuilds the cards from the current snapshot. A category is added only when its section is
     * non-null and the permission checker allows its resource and action. Storage is checked as
     * contents/storage and Users as accounts/users. The order is fixed: Screens, Contents,
     * Plugins, Playlists, Schedules, Storage, Users. A null snapshot leaves no cards.
     */
    fun update() {
        val settings = ScreenTimeManager.dashboardData
        items.clear()
        if (settings != null) {
            if (settings.screens != null && PermissionManager.checker.isAllowed(context, "screens", "list")) {
                items.add(ItemCategory.Screens)
            }
            if (settings.contents != null && PermissionManager.checker.isAllowed(context, "contents", "list")) {
                items.add(ItemCategory.Contents)
            }
            if (settings.plugins != null && PermissionManager.checker.isAllowed(context, "plugins", "list")) {
                items.add(ItemCategory.Plugins)
            }
            if (settings.playlists != null && PermissionManager.checker.isAllowed(context, "playlists", "list")) {
                items.add(ItemCategory.Playlists)
            }
            if (settings.schedules != null && PermissionManager.checker.isAllowed(context, "schedules", "list")) {
                items.add(ItemCategory.Schedules)
            }
            if (settings.storage != null && PermissionManager.checker.isAllowed(context, "contents", "storage")) {
                items.add(ItemCategory.Storage)
            }
            if (settings.users != null && PermissionManager.checker.isAllowed(context, "accounts", "users")) {
                items.add(ItemCategory.Users)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Only the row layout is clickable. Taps report this adapter, the tapped view and the holder's
     * position at the moment of the tap.
     */
    inner class StatsViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val rowLayout: LinearLayout = itemView.findViewById(R.id.layoutRow)
        val titleText: TextView = itemView.findViewById(R.id.textTitle)
        val totalText: TextView = itemView.findViewById(R.id.textTotal)
        val activeText: TextView = itemView.findViewById(R.id.textActive)
        val onlineText: TextView = itemView.findViewById(R.id.textOnline)
        val infoTotalText: TextView = itemView.findViewById(R.id.textInfoTotal)
        val infoActiveText: TextView = itemView.findViewById(R.id.textInfoActive)
        val infoOnlineText: TextView = itemView.findViewById(R.id.textInfoOnline)

        override fun onClick(v: View) {
            // adapterPosition is read when the tap happens, not when the card was bound. It can be
            // RecyclerView.NO_POSITION if the card is no longer in the adapter.
            listener?.onItemClick(this@DashboardAdapter, v, adapterPosition)
        }

        init {
            rowLayout.setOnClickListener(this)
        }
    }

    /**
     * Owns the storage breakdown rows. The same list instance is handed to its LegendAdapter,
     * built with true where the contents card passes false, so onBindViewHolder fills the list and
     * only needs to notify.
     */
    inner class StorageViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val rowLayout: LinearLayout = itemView.findViewById(R.id.layoutRow)
        val boxLayout: LinearLayout = itemView.findViewById(R.id.layoutBox)
        val titleText: TextView = itemView.findViewById(R.id.textTitle)
        val percentText: CountingTextView = itemView.findViewById(R.id.textPercent)
        val usageText: TextView = itemView.findViewById(R.id.textUsage)
        val totalText: TextView = itemView.findViewById(R.id.textTotal)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val pieChart: PieChart = itemView.findViewById(R.id.pieChart)
        val items: MutableList<ContentItem> = mutableListOf()
        val itemAdapter: LegendAdapter = LegendAdapter(context, items, true)
        private val itemList: RecyclerView = itemView.findViewById(R.id.itemList)

        override fun onClick(v: View) {
            listener?.onItemClick(this@DashboardAdapter, v, adapterPosition)
        }

        /**
         * The property initializers run before this block, so itemAdapter and the views already
         * exist when they are wired up here.
         */
        init {
            DialogHelper.style(progressBar,
                    ContextCompat.getColor(context, R.color.colorPrimary),
                    ContextCompat.getColor(context, R.color.progressBG)
            )
            rowLayout.setOnClickListener(this)
            // The counter animates to a bare number, and the suffix adds the percent sign to each
            // shown value.
            percentText.textSuffix = "%"
            stylePieChart(pieChart)
            itemList.itemAnimator = DefaultItemAnimator()
            itemList.layoutManager = LinearLayoutManager(context)
            itemList.adapter = itemAdapter
            // Marks the legend list's own size as fixed while its rows change through
            // notifyDataSetChanged.
            itemList.setHasFixedSize(true)
        }
    }

    /**
     * Same structure as the storage holder but without a progress bar. Its totalText is a counter
     * that animates to the item count, and emptyText is shown instead of the box when the total is
     * zero.
     */
    inner class ContentsViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val rowLayout: LinearLayout = itemView.findViewById(R.id.layoutRow)
        val boxLayout: LinearLayout = itemView.findViewById(R.id.layoutBox)
        val emptyText: TextView = itemView.findViewById(R.id.textEmpty)
        val titleText: TextView = itemView.findViewById(R.id.textTitle)
        val totalText: CountingTextView = itemView.findViewById(R.id.textTotal)
        val pieChart: PieChart = itemView.findViewById(R.id.pieChart)
        val items: MutableList<ContentItem> = mutableListOf()
        /**
         * Shares the items list with the legend, so rows added in onBindViewHolder appear once
         * itemAdapter is notified.
         */
        val itemAdapter: LegendAdapter = LegendAdapter(context, items, false)
        private val itemList: RecyclerView = itemView.findViewById(R.id.itemList)

        override fun onClick(v: View) {
            listener?.onItemClick(this@DashboardAdapter, v, adapterPosition)
        }

        init {
            rowLayout.setOnClickListener(this)
            stylePieChart(pieChart)
            itemList.itemAnimator = DefaultItemAnimator()
            itemList.layoutManager = LinearLayoutManager(context)
            itemList.adapter = itemAdapter
            itemList.setHasFixedSize(true)
        }
    }

    /**
     * Bound by no branch of onBindViewHolder, so it stays exactly as inflated for any unrecognised
     * category.
     */
    inner class UnknownViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView)
}
