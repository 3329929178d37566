package cloud.calderio.manager.android.controls

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import cloud.calderio.manager.android.R

/**
 * Screen header: a title, a left (back/menu) button, optional option and right buttons, a search
 * field that replaces the title while searching, and a small progress indicator.
 */
class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle), View.OnClickListener, TextWatcher {

    /**
     * Button and search events. Every member has an empty body, so a screen overrides only what it
     * uses.
     */
    interface TitleBarListener {
        fun onLeftClick() {}
        fun onRightClick() {}
        fun onOptionClick() {}
        fun onSearch(phrase: String) {}

        /** The search field was closed; its text is already empty. */
        fun onCancel() {}
    }

    private val titleText: TextView
    private val leftButton: ImageButton
    private val optionButton: ImageButton
    private val rightButton: ImageButton
    private val closeButton: ImageButton
    private val searchText: EditText
    private val progressBar: ProgressBar
    private var listener: TitleBarListener? = null

    init {
        // Attaching to this view makes the layout's children its own, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.content_title_bar, this, true)
        titleText = findViewById(R.id.titleBarText)
        leftButton = findViewById(R.id.titleBarLeft)
        optionButton = findViewById(R.id.titleBarOption)
        rightButton = findViewById(R.id.titleBarRight)
        closeButton = findViewById(R.id.titleBarClose)
        searchText = findViewById(R.id.titleBarSearch)
        progressBar = findViewById(R.id.titleBarProgress)
        // One click handler serves all four buttons; onClick tells them apart by identity.
        for (button in arrayOf(leftButton, optionButton, rightButton, closeButton)) button.setOnClickListener(this)
        searchText.addTextChangedListener(this)
        // A screen whose code sets no title takes it from its layout.
        val a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        titleText.text = a.getText(R.styleable.TitleBar_android_title)
        a.recycle()
    }

    /**
     * A null title empties the text.
     */
    fun setTitle(title: String?) {
        titleText.text = title
    }

    fun setLeft(icon: Drawable?) = setIcon(leftButton, icon)

    fun setRight(icon: Drawable?) = setIcon(rightButton, icon)

    fun setOption(icon: Drawable?) = setIcon(optionButton, icon)

    /** A null icon hides the button. */
    private fun setIcon(button: ImageButton, icon: Drawable?) {
        button.setImageDrawable(icon)
        button.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    fun setOnButtonListener(listener: TitleBarListener?) {
        this.listener = listener
    }

    fun setProgressVisible(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Replaces the title with an empty search field; typing reports each phrase to onSearch. */
    fun showSearch() {
        // The title and search field never show together; clear() restores the title.
        titleText.visibility = View.GONE
        searchText.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
        searchText.requestFocus()
    }

    /** Empties and closes the search field without reporting to the listener. */
    fun clear() {
        // Hiding the field before emptying it keeps this change from reaching onSearch, since
        // afterTextChanged only reports while the field is visible.
        searchText.visibility = View.GONE
        closeButton.visibility = View.GONE
        searchText.setText("")
        titleText.visibility = View.VISIBLE
    }

    override fun onClick(view: View?) {
        // Clicks from any other view are ignored.
        when (view) {
            leftButton -> listener?.onLeftClick()
            rightButton -> listener?.onRightClick()
            optionButton -> listener?.onOptionClick()
            // The field is already hidden and empty when onCancel runs, and no onSearch is sent
            // for the emptying.
            closeButton -> {
                clear()
                listener?.onCancel()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Each edit while searching reports the whole current text, not just the change; a null
     * Editable counts as empty.
     */
    override fun afterTextChanged(s: Editable?) {
        // Text changes made by clear() happen while the field is hidden and are not reported.
        if (searchText.visibility == View.VISIBLE) listener?.onSearch(s?.toString() ?: "")
    }
}
