/*
 * Describes one entry of a device detail menu: an identifier plus an icon and color resource
 * value, a localized label, and a round trip through an Android Bundle. toBundle stores the
 * identifier as its enum ordinal under keys read from string resources, and fromBundle reads those
 * same keys back and turns the ordinal into an identifier with fromOrdinal. Both sides must
 * therefore resolve the keys from the same resources.
 */
package app.device.status

import android.content.Context
import android.os.Bundle
import cloud.calderio.manager.android.R

class DetailMenuItem constructor(
    var menuId: MenuId = MenuId.Unknown,
    var icon: Int = 0,
    var color: Int = 0
) {

    /**
     * Resolves the label from string resources; Unknown and the identifiers with no branch here
     * (Location, Connection, Modified, SyncTime, Version, Uptime) get an empty string.
     */
    fun getLabel(context: Context): String {
        return when (menuId) {
            MenuId.Title -> context.getString(R.string.name)
            MenuId.Playing -> context.getString(R.string.now_playing)
            MenuId.Licence -> context.getString(R.string.licence)
            MenuId.Power -> context.getString(R.string.power)
            MenuId.Settings -> context.getString(R.string.settings)
            MenuId.Sync -> context.getString(R.string.sync)
            MenuId.Screenshot -> context.getString(R.string.screenshot)
            MenuId.Interval -> context.getString(R.string.interval)
            MenuId.Volume -> context.getString(R.string.volume)
            MenuId.Brightness -> context.getString(R.string.brightness)
            MenuId.Orientation -> context.getString(R.string.orientation)
            MenuId.BackgroundColor -> context.getString(R.string.background_color)
            MenuId.Sizing -> context.getString(R.string.screen_size)
            MenuId.AppMode -> context.getString(R.string.app_mode)
            else -> ""
        }
    }

    /**
     * Stores the ordinal rather than the name, so reordering MenuId changes what an already
     * written bundle decodes to.
     */
    fun toBundle(context: Context): Bundle {
        val bundle = Bundle()
        bundle.putInt(context.getString(R.string.key_id), menuId.ordinal)
        bundle.putInt(context.getString(R.string.key_icon), icon)
        bundle.putInt(context.getString(R.string.key_color), color)
        return bundle
    }

    companion object {
        /**
         * Only the fourteen identifiers listed here decode; any other value maps to Unknown. For
         * example, 15 is Location's ordinal but still gives Unknown, as does a negative number.
         */
        fun fromOrdinal(value: Int): MenuId {
            return when (value) {
                MenuId.Title.ordinal -> MenuId.Title
                MenuId.Playing.ordinal -> MenuId.Playing
                MenuId.Licence.ordinal -> MenuId.Licence
                MenuId.Power.ordinal -> MenuId.Power
                MenuId.Settings.ordinal -> MenuId.Settings
                MenuId.Sync.ordinal -> MenuId.Sync
                MenuId.Screenshot.ordinal -> MenuId.Screenshot
                MenuId.Interval.ordinal -> MenuId.Interval
                MenuId.Volume.ordinal -> MenuId.Volume
                MenuId.Brightness.ordinal -> MenuId.Brightness
                MenuId.Orientation.ordinal -> MenuId.Orientation
                MenuId.BackgroundColor.ordinal -> MenuId.BackgroundColor
                MenuId.Sizing.ordinal -> MenuId.Sizing
                MenuId.AppMode.ordinal -> MenuId.AppMode
                else -> MenuId.Unknown
            }
        }

        fun fromBundle(context: Context, args: Bundle?): DetailMenuItem? {
            // A null bundle yields null rather than an item with default values.
            if (args == null) return null
            val item = DetailMenuItem()
            // A missing key reads as 0, which is Unknown's ordinal, so an absent id decodes to
            // Unknown.
            val id = args.getInt(context.getString(R.string.key_id))
            item.menuId = fromOrdinal(id)
            item.icon = args.getInt(context.getString(R.string.key_icon))
            item.color = args.getInt(context.getString(R.string.key_color))
            return item
        }
    }
}
