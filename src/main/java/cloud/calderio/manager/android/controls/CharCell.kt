/*
 * Shows one character, taken at first from the cellChar attribute, next to a bar. The bar is
 * painted colorPrimary to mark the cell as active and transparent otherwise. setDigit replaces the
 * text and lights the bar only when text is present. onFocusChange ties the bar to the focus of
 * whatever view this cell is registered on.
 */
package cloud.calderio.manager.android.controls

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import cloud.calderio.manager.android.R.styleable as Styleables
import cloud.calderio.manager.android.R

class CharCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs), View.OnFocusChangeListener {

    val digitText: TextView
    val cursorView: View

    init {
        if (isInEditMode) {
        }

        if (attrs == null) {
            // This view can only be built from XML; constructing it in code without attributes
            // throws here.
            throw IllegalArgumentException("Attributes should be provided to this view,")
        }

        // cellChar is the initial character; a missing value leaves the cell empty.
        val typedArray = context.obtainStyledAttributes(attrs, Styleables.CharCell)
        val digitValue = typedArray.getString(Styleables.CharCell_cellChar)
        typedArray.recycle()

        // Inflating with no parent drops the layout root's own params. Explicit full-width,
        // wrap-height, centered params are therefore supplied to addView.
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.content_char_cell, null)

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER

        addView(inflatedView, layoutParams)

        digitText = inflatedView.findViewById<TextView>(R.id.textDigit)
        cursorView = inflatedView.findViewById<View>(R.id.viewActive)

        //refresh with default data
        digitText.text = digitValue ?: ""
    }

    fun setDigit(digitValue: String?) {
        digitText.text = digitValue
        // Null or empty text turns the bar off: "7" lights it, while "" or null clears it.
        setDigitCursor(digitText.length() > 0)
    }

    fun setDigitCursor(hasFocus: Boolean) {
        cursorView.setBackgroundColor(
                ContextCompat.getColor(context, if (hasFocus) R.color.colorPrimary else R.color.transparent)
        )
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        setDigitCursor(hasFocus)
    }
}
