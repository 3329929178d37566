package app.ui.settings

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * What the settings list asks of its screen: row taps, whether a row is enabled, the state of an
 * option's switch and its changes.
 */
interface SettingsListener {
    fun onItemSelected(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int)

    fun isItemEnabled(position: Int): Boolean

    /**
     * Keyed by the item's type id, not its list position as in isItemEnabled.
     */
    fun isSwitchOn(id: Int): Boolean

    /**
     * isEnabled is the switch's new checked state.
     */
    fun onSwitchChanged(id: Int, isEnabled: Boolean)

    fun navigateBack()

    fun onLoad()

    fun onRefresh()
}
