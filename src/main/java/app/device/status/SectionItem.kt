/*
 * Pairs a Section with a free-text description and turns the section into a localized title from
 * string resources.
 */
package app.device.status

import android.content.Context
import cloud.calderio.manager.android.R

class SectionItem(id: Section, desc: String) {

    var section = id
    var description = desc

    // accessors --------------------------------------------------------------------------(R)-----
    fun getTitle(context: Context) : String {
        // Every enum value except Unknown has its own branch, so the else branch, which returns an
        // empty string, is reached only by Unknown.
        return when(section) {
            Section.Contents -> { context.getString(R.string.contents) }
            Section.Plugins -> { context.getString(R.string.plugins) }
            Section.Playlists -> { context.getString(R.string.playlists) }
            Section.Schedules -> { context.getString(R.string.schedules) }
            else -> { "" }
        }
    }

}
