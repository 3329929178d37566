package app.util2

import android.app.Activity
import android.content.Intent

/**
 * Hands a text to the apps that share it.
 */
object ShareHelper {
    fun share(activity: Activity?, text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The chooser has no title; a null activity makes this do nothing.
        activity?.startActivity(Intent.createChooser(intent, null))
    }
}
