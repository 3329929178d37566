/*
 * Shows a device's status as a grid of menu cells, each with an icon, a title and a detail line
 * taken from the current DeviceStatus. The menu list is built once in the constructor from
 * permission checks and the device's platform. onBindViewHolder reads the live screen on every
 * bind, so setScreen refreshes the values but never adds or removes cells. The menu id decides
 * each cell's detail text and sometimes its icon and tint, and even and odd positions get mirrored
 * side margins. Taps go through DetailHolder to the optional listener with the adapter position,
 * which getItem maps back to a menu item.
 */
package app.screen.adapter

import app.device.status.DeviceStatus
import app.device.status.MenuId
import app.device.status.DetailMenuItem
import app.permission.PermissionManager
import app.ui.callbacks.ItemActionListener
import app.util2.DateTime
import app.util2.DialogHelper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cloud.calderio.manager.android.R

import java.util.Locale
import kotlin.math.roundToInt

class ScreenDetailAdapter(private val context: Context, private var screen: DeviceStatus, val listener: ItemActionListener?): RecyclerView.Adapter<ScreenDetailAdapter.DetailHolder>() {

    /**
     * Fixed order of cells; an index here is both the adapter position and the item id.
     */
    val items = ArrayList<DetailMenuItem>()

    init {
        items.clear()
        val checker = PermissionManager.checker

        // Playing and Licence come first, and only when the permission checker allows the screens
        // mode and extend actions; the eight entries after them are always added.
        if (checker.isAllowed(context, "screens", "mode")) {
            items.add(DetailMenuItem(MenuId.Playing, R.drawable.ic_tv_black_24dp, R.color.detail_tv))
        }
        if (checker.isAllowed(context, "screens", "extend")) {
            items.add(DetailMenuItem(MenuId.Licence, R.drawable.ic_lock_black_24dp, R.color.detail_lock))
        }
        items.add(DetailMenuItem(MenuId.Power, R.drawable.ic_power_settings_new_black_24dp, R.color.detail_power))
        items.add(DetailMenuItem(MenuId.Settings, R.drawable.ic_settings_black_24dp, R.color.detail_power))
        items.add(DetailMenuItem(MenuId.Sync, R.drawable.ic_autorenew_black_24dp, R.color.detail_power))
        items.add(DetailMenuItem(MenuId.Screenshot, R.drawable.ic_screen_share_black_24dp, R.color.detail_power))
        items.add(DetailMenuItem(MenuId.Volume, R.drawable.ic_volume_up_black_24dp, R.color.detail_volume))
        items.add(DetailMenuItem(MenuId.Brightness, R.drawable.ic_brightness_medium_black_24dp, R.color.detail_brightness))
        items.add(DetailMenuItem(MenuId.Interval, R.drawable.ic_hourglass_empty_black_24dp, R.color.detail_interval))
        items.add(DetailMenuItem(MenuId.Orientation, R.drawable.ic_screen_rotation_black_24dp, R.color.detail_rotate))
        items.add(DetailMenuItem(MenuId.BackgroundColor, R.drawable.ic_color_lens_black_24dp, R.color.detail_color))
        // At most one platform cell ends the list: AppMode for Android, Sizing for Windows, and
        // neither for any other platform.
        if (screen.isAndroid(context)) {
            items.add(DetailMenuItem(MenuId.AppMode, R.drawable.ic_live_tv_black_24dp, R.color.detail_appmode))
        } else if (screen.isWindows(context)) {
            items.add(DetailMenuItem(MenuId.Sizing, R.drawable.ic_fullscreen_black_24dp, R.color.detail_fullscreen))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Ids are just positions, so they shift whenever the list changes; out-of-range positions give
     * -1.
     */
    override fun getItemId(pos: Int): Long {
        if (pos < 0 || itemCount <= pos) {
            return -1L
        }
        return pos.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.adapter_screens_detail, parent, false)
        return DetailHolder(context, view)
    }

    override fun onBindViewHolder(holder: DetailHolder, pos: Int) {
        val item = getItem(pos)

        // Blanks the cell when the position has no item, such as a stale position.
        if (item == null) {
            holder.titleView.text = ""
            holder.detailView.text = ""
            holder.iconView.setImageBitmap(null)
            return
        }

        // Starts from the item's own icon, tint and label; the branches below override them for
        // the current screen.
        var icon = item.icon
        var color = item.color
        var title = item.getLabel(context)
        var detail = ""

        when (item.menuId) {
            MenuId.Location -> {
                detail = context.getString(R.string.unknown)
            }

            MenuId.Power -> {
                detail = screen.getStateLabel(context)
            }

            MenuId.Connection -> {
                detail = screen.network ?: ""
                icon = when {
                    // The network name is lowercased with the default locale and checked for the
                    // localised wifi key; any other name, or a missing one, gets the cellular
                    // icon.
                    screen.network?.lowercase(Locale.getDefault())?.contains(context.getString(R.string.key_wifi)) == true -> {
                        R.drawable.ic_wifi_black_24dp
                    }
                    else -> {
                        R.drawable.ic_signal_cellular_4_bar_black_24dp
                    }
                }
            }

            MenuId.Interval -> {
                // Zero shows the default label; any other value is formatted as elapsed seconds.
                detail = if (screen.interval == 0) {
                    context.getString(R.string.default_)
                } else {
                    DateTime.formatElapsedSeconds(screen.interval.toLong(), "")
                }
            }

            MenuId.Volume -> {
                detail = "${screen.volume}%"
                icon = if (screen.volume == 0) {
                    R.drawable.ic_volume_mute_black_24dp
                } else {
                    R.drawable.ic_volume_up_black_24dp
                }
            }

            MenuId.Brightness -> {
                detail = "${screen.brightness}%"
                icon = when (screen.brightness) {
                    100 -> R.drawable.ic_brightness_high_black_24dp
                    0 -> R.drawable.ic_brightness_low_black_24dp
                    else -> R.drawable.ic_brightness_medium_black_24dp
                }
            }

            MenuId.Orientation -> {
                detail = screen.getOrientationLabel(context)
            }

            MenuId.BackgroundColor -> {
                // The colour value is formatted into text, parsed back and applied directly as the
                // icon tint; color is then set to 0 so the resource tint below does not overwrite
                // it.
                detail = context.getString(R.string.format_color).format(screen.color.toInt())
                // tint the icon with the formatted colour value
                val colorLong = DialogHelper.parseColor(detail)
                if (colorLong != null) {
                    holder.iconView.setColorFilter(colorLong.toInt())
                }
                color = 0
            }

            MenuId.Screenshot -> {
                detail = context.getString(R.string.capture_screen)
            }

            MenuId.Sync -> {
                detail = context.getString(R.string.update_content)
            }

            MenuId.Settings -> {
                detail = context.getString(R.string.device_settings)
            }

            MenuId.Playing -> {
                detail = screen.playing?.title ?: ""
                icon = screen.getIconRes(context)
            }

            MenuId.Modified -> {
            }
            MenuId.SyncTime -> {
            }
            MenuId.Version -> {
            }
            MenuId.Uptime -> {
            }
            MenuId.Sizing -> {
                detail = screen.getScreenModeLabel(context)
                icon = if (screen.fullScreen == false) {
                    R.drawable.ic_fullscreen_exit_black_24dp
                } else {
                    R.drawable.ic_fullscreen_black_24dp
                }
            }

            MenuId.AppMode -> {
                detail = screen.getModeLabel(context)
                icon = if (screen.appMode == false) {
                    R.drawable.ic_live_tv_black_24dp
                } else {
                    R.drawable.ic_live_tv_black_24dp
                }
            }

            MenuId.Licence -> {
                val pattern = context.getString(R.string.key_date_format)

                // currently used licence expiry date
                val time = (screen.expiry ?: 0L) * 1000L

                // check if licence is expired
                val isExpired = DateTime.now() > time

                // An unlicensed or expired licence greys the icon; a null licensed flag keeps the
                // normal colour unless the licence has expired.
                if (screen.licensed == false || isExpired) {
                    color = R.color.gray
                }

                // update title using format string
                title = context.getString(R.string.format_licence).format(context.getString(R.string.licence),
                    when {
                        // Expired takes precedence over licensed, so an expired paid licence shows
                        // expired; a licensed flag that is false or null shows trial.
                        isExpired == true -> context.getString(R.string.expired)
                        (screen.licensed == true) -> context.getString(R.string.active)
                        else -> context.getString(R.string.trial)
                    }
                )

                // update detail with expiry date
                if (screen.expiry != null) {
                    // Without an expiry the detail stays empty, although the title still reports a
                    // state.
                    detail = DateTime.formatWithPattern(pattern, time)
                }
            }
            else -> {}
        }

        holder.titleView.text = title
        holder.detailView.text = detail
        // A zero colour means the tint was already set in the branch above and must be left as it
        // is.
        if (color != 0) {
            holder.iconView.setColorFilter(ContextCompat.getColor(context, color))
        }
        holder.iconView.setImageResource(icon)

        // Even positions get 25dp on the left and 5dp on the right, odd ones the reverse, so
        // position 3 gets 5dp left and 25dp right. The cast below requires the RecyclerView to use
        // a GridLayoutManager.
        val isLeft = pos % 2 == 0
        val left = DialogHelper.dpToPx(25f).roundToInt()
        val right = DialogHelper.dpToPx(5f).roundToInt()

        // update subtitle rows margins from left to right and vice versa
        val layoutParams = holder.rowView.layoutParams as GridLayoutManager.LayoutParams
        layoutParams.leftMargin = if (isLeft) left else right
        layoutParams.rightMargin = if (isLeft) right else left
        holder.rowView.layoutParams = layoutParams
    }

    /**
     * Bounds-checked lookup that returns null for any position outside the list, including -1 from
     * a holder that is no longer bound.
     */
    fun getItem(position: Int): DetailMenuItem? {
        return if (position < 0 || itemCount <= position) null else items[position]
    }

    /**
     * A null status keeps the current one but still rebinds every cell.
     */
    fun setScreen(ds: DeviceStatus?) {
        if (ds != null) {
            screen = ds
        }
        notifyDataSetChanged()
    }

    /**
     * The inflated root view must be a FrameLayout, since it is cast and used for the margins.
     */
    inner class DetailHolder(context: Context, view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
        var titleView: TextView
        var detailView: TextView
        var iconView: ImageView
        var rowView: FrameLayout

        init {
            titleView = view.findViewById(R.id.textTitle)
            detailView = view.findViewById(R.id.textDetail)
            iconView = view.findViewById(R.id.imageDetail)
            rowView = view as FrameLayout
            val row = view.findViewById<LinearLayout>(R.id.layoutRow)
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition can be -1 when the holder is no longer bound, so listeners should
            // check it, for example through getItem.
            listener?.onItemClick(this@ScreenDetailAdapter, v, adapterPosition)
        }
    }

}
