package cloud.calderio.manager.android.classes

import android.text.TextPaint
import android.text.style.URLSpan

/**
 * Used to turn off underline in HTML link (removing underline)
 */

class URLSpanNoUnderline(url: String?) : URLSpan(url) {
    /**
     * The base call applies link color first; underline is cleared afterwards so it is not turned
     * back on.
     */
    override fun updateDrawState(state: TextPaint) {
        super.updateDrawState(state)
        state.isUnderlineText = false//remove underline
    }
}
