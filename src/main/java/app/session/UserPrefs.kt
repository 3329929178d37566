/*
 * Reads and writes the user's profile fields, tab position, push settings and counters through
 * PrefsHelper. Each value is keyed by the text of a string resource, so every call needs a Context
 * to resolve that key. When nothing has been stored, the getters return fixed defaults: an empty
 * string, 0 or false. The one exception is push status, which defaults to true. The push token is
 * only read here, and the other values can also be written.
 */
package app.session

import android.content.Context
import app.util.PrefsHelper as Prefs
import cloud.calderio.manager.android.R

class UserPrefs {

    companion object {

        fun getFullName(context: Context): String {
            return Prefs.loadString(context, context.getString(R.string.key_full_name), "")
        }

        fun getEmail(context: Context): String {
            return Prefs.loadString(context, context.getString(R.string.key_email), "")
        }

        fun getUsername(context: Context): String {
            return Prefs.loadString(context, context.getString(R.string.key_username), "")
        }

        fun getUserAvatar(context: Context): String {
            return Prefs.loadString(context, context.getString(R.string.key_user_avatar), "")
        }

        /**
         * Defaults to 0, the first tab, when no index has been saved.
         */
        fun getTabIndex(context: Context): Int {
            return Prefs.loadInt(context, context.getString(R.string.key_tab_index), 0)
        }

        /**
         * Stays false until setTabLast stores a value.
         */
        fun getTabLast(context: Context): Boolean {
            return Prefs.loadBoolean(context, context.getString(R.string.key_tab_last), false)
        }

        fun getPushSound(context: Context): String {
            return Prefs.loadString(context, context.getString(R.string.key_push_sound), "")
        }

        /**
         * Reports true until setPushStatus explicitly stores false, so a fresh install counts as
         * enabled.
         */
        fun getPushStatus(context: Context): Boolean {
            return Prefs.loadBoolean(context, context.getString(R.string.key_push_status), true)
        }

        /**
         * Returns an empty string when no token has been stored under this key.
         */
        fun getPushToken(context: Context): String {
            return Prefs.loadString(context, context.getString(R.string.key_push_token), "")
        }

        /**
         * A result of 0 means no stamp has been stored yet.
         */
        fun getProfileStamp(context: Context): Long {
            return Prefs.loadLong(context, context.getString(R.string.key_profile_stamp), 0)
        }

        /**
         * Starts at 0; incrementing it takes a read here followed by setRunCount, since the setter
         * only overwrites.
         */
        fun getRunCount(context: Context): Long {
            return Prefs.loadLong(context, context.getString(R.string.key_run_count), 0)
        }

        fun setFullName(context: Context, value: String) {
            Prefs.saveString(context, context.getString(R.string.key_full_name), value)
        }

        fun setEmail(context: Context, value: String) {
            Prefs.saveString(context, context.getString(R.string.key_email), value)
        }

        fun setUsername(context: Context, value: String) {
            Prefs.saveString(context, context.getString(R.string.key_username), value)
        }

        fun setUserAvatar(context: Context, value: String) {
            Prefs.saveString(context, context.getString(R.string.key_user_avatar), value)
        }

        /**
         * Stores the index as given, and no range check against the available tabs is made here.
         */
        fun setTabIndex(context: Context, index: Int) {
            Prefs.saveInt(context, context.getString(R.string.key_tab_index), index)
        }

        fun setTabLast(context: Context, value: Boolean) {
            Prefs.saveBoolean(context, context.getString(R.string.key_tab_last), value)
        }

        fun setPushSound(context: Context, value: String) {
            Prefs.saveString(context, context.getString(R.string.key_push_sound), value)
        }

        /**
         * Writing false here is the only way to make getPushStatus return false.
         */
        fun setPushStatus(context: Context, value: Boolean) {
            Prefs.saveBoolean(context, context.getString(R.string.key_push_status), value)
        }

        fun setProfileStamp(context: Context, value: Long) {
            Prefs.saveLong(context, context.getString(R.string.key_profile_stamp), value)
        }

        /**
         * Overwrites the stored count with value rather than adding to it.
         */
        fun setRunCount(context: Context, value: Long) {
            Prefs.saveLong(context, context.getString(R.string.key_run_count), value)
        }
    }
}
