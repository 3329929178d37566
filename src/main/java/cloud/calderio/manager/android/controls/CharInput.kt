/*
 * Collects a short code by keeping the real text in one EditText and mirroring it into six
 * CharCell views, one character per cell. Text changes and focus gains both pass the trimmed text
 * to distributeDigits, which fills the cells in order. Losing focus turns every cell's bar off.
 * The inputLength attribute, six when absent, caps how much the EditText accepts, and the keyboard
 * is dismissed once six characters are present.
 */
package cloud.calderio.manager.android.controls

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import cloud.calderio.manager.android.R.styleable as Styleables
import app.util2.DialogHelper
import cloud.calderio.manager.android.R

class CharInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs), View.OnFocusChangeListener, TextWatcher {
    /**
     * Replaced in init by inputLength; it bounds both the LengthFilter and the number of positions
     * distributeDigits visits.
     */
    private var maxLength = 6
    private val editDigit: EditText
    private val charCell1: CharCell
    private val charCell2: CharCell
    private val charCell3: CharCell
    private val charCell4: CharCell
    private val charCell5: CharCell
    private val charCell6: CharCell

    init {
        if (isInEditMode) {
        }

        if (attrs == null) {
            throw IllegalArgumentException("Attributes should be provided to this view,")
        }

        val typedArray = context.obtainStyledAttributes(attrs, Styleables.CharInput)
        maxLength = typedArray.getInt(Styleables.CharInput_inputLength, 6)
        typedArray.recycle()

        val inflatedView = LayoutInflater.from(context).inflate(R.layout.content_char_input, null)

        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER

        addView(inflatedView, layoutParams)

        editDigit = inflatedView.findViewById<EditText>(R.id.editDigit)
        charCell1 = inflatedView.findViewById<CharCell>(R.id.charCell1)
        charCell2 = inflatedView.findViewById<CharCell>(R.id.charCell2)
        charCell3 = inflatedView.findViewById<CharCell>(R.id.charCell3)
        charCell4 = inflatedView.findViewById<CharCell>(R.id.charCell4)
        charCell5 = inflatedView.findViewById<CharCell>(R.id.charCell5)
        charCell6 = inflatedView.findViewById<CharCell>(R.id.charCell6)

        editDigit.setImeActionLabel(context.getString(R.string.key_done_caps), EditorInfo.IME_ACTION_DONE)
        // The filter applies to setText as well as to typing, so setCharacters cannot store more
        // than maxLength characters.
        editDigit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        editDigit.onFocusChangeListener = this
        editDigit.addTextChangedListener(this)
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            val characters = editDigit.text.toString().trim()
            distributeDigits(characters)
            // After redistribution the filled cells are lit. The first cell is lit even when
            // empty, to show where input starts.
            charCell1.setDigitCursor(true)
        }
        else {
            //clear focus from all cells
            charCell1.setDigitCursor(false)
            charCell2.setDigitCursor(false)
            charCell3.setDigitCursor(false)
            charCell4.setDigitCursor(false)
            charCell5.setDigitCursor(false)
            charCell6.setDigitCursor(false)
        }
    }

    fun setCharacters(characters: String) {
        val trimmedCharacters = characters.trim()
        // setText fires afterTextChanged through the registered watcher before the next line runs.
        // The repeated distribution then turns the first cell's bar off again when the text is
        // empty, undoing the forced highlight.
        editDigit.setText(trimmedCharacters)
        distributeDigits(trimmedCharacters)
    }

    fun getCharacters(): String {
        return editDigit.text.toString().trim()
    }

    /**
     * Positions past the end of the text get an empty string, which clears that cell and its bar.
     * For example, "AB1" with maxLength 6 fills cells one to three and empties four to six. Only
     * indices 0 to 5 map to cells, so with maxLength 4 the fifth and sixth cells are never
     * touched.
     */
    fun distributeDigits(characters: String) {
        //spread characters across single character cells
        for (i in 0 until maxLength) {
            //every method will pull data from original string
            val digit = if (characters.isNotEmpty() && i < characters.length) characters.substring(i, i + 1) else ""

            //distribute digits by order
            if (i == 0) charCell1.setDigit(digit)
            else if (i == 1) charCell2.setDigit(digit)
            else if (i == 2) charCell3.setDigit(digit)
            else if (i == 3) charCell4.setDigit(digit)
            else if (i == 4) charCell5.setDigit(digit)
            else if (i == 5) charCell6.setDigit(digit)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        val characters = editDigit.text.toString().trim()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        val characters = editDigit.text.toString().trim()
        distributeDigits(characters)
        charCell1.setDigitCursor(true)

        if (characters.length >= 6) {
            DialogHelper.hideKeyboard(context, editDigit)
        }
    }
}
