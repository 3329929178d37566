package cloud.calderio.manager.android.controls

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.ui.base.AccountUserAction
import app.ui.base.ContentMenuItem

/**
 * Full-screen overlay that lists menu entries above its anchor button; a tap on an entry closes the
 * menu and reports the entry's action, a tap beside the entries only closes it.
 */
class FABView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {

    interface FABListener {
        fun onItemSelected(type: AccountUserAction)
    }

    private val itemLayout = LinearLayout(context)
    private var anchor: View? = null
    private var openRotation = 45f
    private var listener: FABListener? = null

    var isOpen = false
        private set

    init {
        itemLayout.orientation = LinearLayout.VERTICAL
        itemLayout.gravity = Gravity.END
        // Margins are in dp; at density 2.0, 16 and 88 become 32 and 176 pixels.
        val density = resources.displayMetrics.density
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
        // Leaves room for the anchor button below the entries.
        params.setMargins(0, 0, (16 * density).toInt(), (88 * density).toInt())
        addView(itemLayout, params)
        // Alpha 0x66 is 102 of 255, about 40%, dimming the screen behind the menu.
        setBackgroundColor(0x66000000)
        // Taps on the entry buttons do not reach here, so only taps beside them close the menu.
        setOnClickListener { collapse() }
    }

    /**
     * The anchor turns by openRotation degrees while the menu is open.
     */
    fun setup(anchor: View?, listener: FABListener?, openRotation: Float = 45f) {
        this.anchor = anchor
        this.listener = listener
        this.openRotation = openRotation
    }

    /**
     * Replaces the entries and opens the menu.
     */
    fun showItems(items: List<ContentMenuItem>) {
        // An empty list still opens the overlay, with no entries.
        itemLayout.removeAllViews()
        for (item in items) {
            val button = Button(context)
            button.text = item.title
            button.setOnClickListener {
                // Closing before reporting lets the listener reopen the menu without it being
                // closed afterwards.
                collapse()
                listener?.onItemSelected(item.id)
            }
            itemLayout.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        isOpen = true
        visibility = View.VISIBLE
        anchor?.rotation = openRotation
    }

    fun collapse() {
        isOpen = false
        visibility = View.GONE
        anchor?.rotation = 0f
    }
}
