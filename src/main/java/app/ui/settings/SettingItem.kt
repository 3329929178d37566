package app.ui.settings

/**
 * One row of the settings list. type is the setting's id (0 for section headers); kind tells a
 * section header, an on/off option and a text row with a value apart.
 */
class SettingItem(val type: Int, val kind: Int, val title: String, var description: String, val offText: String = "") {

    /** The text shown under the title: a text row's value, or an option's "on" text. */
    fun setValue(value: String) {
        // Only description can change; an option's off text stays as given to the factory.
        description = value
    }

    object Factory {
        /**
         * These values are also the RecyclerView view types in SettingsAdapter, so they must stay
         * distinct.
         */
        const val SECTION = 0
        const val OPTION = 1
        const val TEXT = 2

        /**
         * A section has no description, and sections and text rows have an empty offText.
         */
        fun section(id: Int, title: String) = SettingItem(id, SECTION, title, "")

        fun option(id: Int, title: String, onText: String, offText: String) = SettingItem(id, OPTION, title, onText, offText)

        fun text(id: Int, title: String, value: String) = SettingItem(id, TEXT, title, value)
    }
}
