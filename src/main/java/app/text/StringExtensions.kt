/*
 * String extensions for capitalizing and for checking email and web URL syntax against Android's
 * Patterns.
 */
package app.text

import android.text.TextUtils
import java.net.MalformedURLException

fun String.capitalizeFirst(): String {
    // Throws on an empty string because of this[0]; "hELLO" becomes "Hello".
    return Character.toUpperCase(this[0]) + this.drop(1).toLowerCase()
}

fun String.isValidEmail(): Boolean {
    return !TextUtils.isEmpty(this) && android.util.Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun String.isValidName(): Boolean {
    return true
}
fun String.isValidWebURL(): Boolean {
    return try {
        android.util.Patterns.WEB_URL.matcher(this).matches()
    } catch (e: MalformedURLException) {
        false
    }
}
