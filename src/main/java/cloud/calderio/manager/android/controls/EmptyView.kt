/*
 * Fills its parent with a centered placeholder made of an image and a title, both read from the
 * emptyIcon and emptyTitle attributes during XML inflation. The setters let callers change either
 * part later, and setVisible switches the view between shown and gone.
 */
package cloud.calderio.manager.android.controls

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import cloud.calderio.manager.android.R.styleable as Styleables
import cloud.calderio.manager.android.R

class EmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs) {
    private val layoutMain: View
    private val imageView: ImageView
    private val titleView: TextView

    fun setTitleText(value: String?) {
        titleView.text = value
    }

    fun setCenterImage(value: Drawable?) {
        imageView.setImageDrawable(value)
    }

    fun setVisible(value: Boolean) {
        // GONE rather than INVISIBLE, so a hidden placeholder takes no space in the layout.
        visibility = if (value) View.VISIBLE else View.GONE
    }

    init {
        if (isInEditMode) {
        }

        if (attrs == null) {
            // Only XML inflation is supported; constructing this view in code without attributes
            // throws.
            throw IllegalArgumentException("Attributes should be provided to this view,")
        }

        val typedArray = context.obtainStyledAttributes(attrs, Styleables.EmptyView)

        // Either the title or the image may be null, clearing that part.
        val titleTextValue = typedArray.getString(Styleables.EmptyView_emptyTitle)
        val centerImageIcon = typedArray.getDrawable(Styleables.EmptyView_emptyIcon)

        typedArray.recycle()

        // Inflated with no parent, so the root's XML params are discarded and the full-size
        // centered params below take their place.
        layoutMain = LayoutInflater.from(context).inflate(R.layout.content_empty, null)

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.CENTER

        addView(layoutMain, layoutParams)

        imageView = layoutMain.findViewById<ImageView>(R.id.imageEmpty)
        titleView = layoutMain.findViewById<TextView>(R.id.textTitle)

        //refresh with default data
        setCenterImage(centerImageIcon)
        // These setter calls must come after both findViewById lookups, since they write to the
        // views found there.
        setTitleText(titleTextValue)
    }
}
