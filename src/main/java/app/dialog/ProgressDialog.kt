/*
 * Holds the message and the percent in fields and writes them to the text view only in
 * updateViews, so callers set the values first and then call it.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A small modal progress dialog: a spinner, a message and, once set, the percent done.
 */
class ProgressDialog(context: Context) : Dialog(context) {
    private val messageText = TextView(context)
    private var message = ""
    /**
     * -1 means no percent yet; a value of 0 or more shows one.
     */
    private var progress = -1

    init {
        setContentView(LinearLayout(context).apply {
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(messageText)
        })
        setCancelable(false)
    }

    fun setMessage(message: String) {
        this.message = message
    }

    fun setProgress(percent: Int) {
        progress = percent
    }

    fun updateViews() {
        // With the message "Uploading" and progress 42 the text is "Uploading 42%"; trim drops the
        // leading space when the message is empty.
        messageText.text = if (progress < 0) message else "$message $progress%".trim()
    }

    companion object {
        fun show(context: Context, message: String, onCancel: DialogInterface.OnCancelListener?): ProgressDialog {
            val dialog = ProgressDialog(context)
            dialog.setMessage(message)
            dialog.setOnCancelListener(onCancel)
            dialog.updateViews()
            return dialog
        }
    }
}
