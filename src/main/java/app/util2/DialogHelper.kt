package app.util2

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.text.Spannable
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast
import cloud.calderio.manager.android.classes.URLSpanNoUnderline

/**
 * Messages, confirmations, the keyboard and small view styling, shared by every screen.
 */
object DialogHelper {

    /** A modal message; onClose runs when it is dismissed. */
    fun showMessage(context: Context, message: String?, onClose: (() -> Unit)? = null) {
        showAlert(context, null, message, onClose)
    }

    /** A modal message under a title; onClose runs when it is dismissed. */
    fun showAlert(context: Context, title: String?, message: String?, onClose: (() -> Unit)? = null) {
        // OK has no handler and only dismisses; onClose runs from the dismiss listener, so OK,
        // back and an outside tap all reach it.
        AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onClose?.invoke() }
            .show()
    }

    /** Asks a yes/no question; the answer is true for yes, false for no or a cancel. */
    fun showConfirm(context: Context, title: String?, message: String?, onResult: (Boolean) -> Unit) {
        // Set by either button before the dialog dismisses, so the dismiss listener never reports
        // a second answer and onResult runs once.
        var answered = false
        AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.yes) { _, _ -> answered = true; onResult(true) }
            .setNegativeButton(android.R.string.no) { _, _ -> answered = true; onResult(false) }
            .setOnDismissListener { if (!answered) onResult(false) }
            .show()
    }

    fun showToast(context: Context, message: String?) {
        // A null message shows an empty toast.
        Toast.makeText(context, message ?: "", Toast.LENGTH_SHORT).show()
    }

    /** A short message shown over the given view's screen. */
    fun showSnackbar(view: View, message: String?) {
        // Shown as a toast with the view's context; the view serves only to supply that context.
        showToast(view.context, message)
    }

    fun hideKeyboard(context: Context, view: View) {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard for the window the view belongs to.
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Uses the system density, not a given context's, e.g. 50 dp at density 2.0 is 100 px.
     */
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /** "#RRGGBB" or "#AARRGGBB" as a colour value, or null when the text is no colour. */
    fun parseColor(text: String?): Long? {
        // Surrounding spaces and one leading "#" are dropped before the length check.
        val value = text?.trim()?.removePrefix("#") ?: return null
        if (value.length != 6 && value.length != 8) return null
        // Parsed as a Long so eight digits such as FF112233 fit without going negative.
        val color = value.toLongOrNull(16) ?: return null
        // Six digits get full alpha, e.g. "#112233" gives 0xFF112233; eight digits keep their own
        // alpha.
        return if (value.length == 6) color or 0xFF000000L else color
    }

    fun style(progressBar: ProgressBar, color: Int, backgroundColor: Int) {
        progressBar.progressTintList = ColorStateList.valueOf(color)
        progressBar.progressBackgroundTintList = ColorStateList.valueOf(backgroundColor)
    }

    fun setViewColor(view: View, color: Int) {
        view.backgroundTintList = ColorStateList.valueOf(color)
    }

    /** Replaces the text's links with links drawn without an underline. */
    fun styleLinks(text: Spannable) {
        // getSpans returns an array up front, so replacing spans inside the loop does not change
        // what is visited.
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            // The new span covers the same range with no flags.
            text.setSpan(URLSpanNoUnderline(span.url), start, end, 0)
        }
    }

    fun animateIn(view: View, duration: Int) {
        view.animate().alpha(1f).translationY(0f).setDuration(duration.toLong()).start()
    }

    fun animateOut(view: View, duration: Int) {
        // Fades out while sliding down 50 dp; animateIn returns the view to offset 0 and full
        // alpha.
        view.animate().alpha(0f).translationY(dpToPx(50f)).setDuration(duration.toLong()).start()
    }

    /** Shows the child above its siblings in the box. */
    fun bringLayoutToFront(box: ViewGroup, child: View) {
        for (i in 0 until box.childCount) {
            // Every other child becomes GONE, so only this child stays shown; bringToFront then
            // draws it last.
            box.getChildAt(i).visibility = if (box.getChildAt(i) == child) View.VISIBLE else View.GONE
        }
        child.bringToFront()
    }
}
