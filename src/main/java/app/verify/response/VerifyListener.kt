package app.verify.response

/**
 * What a screen hears from device verification. onCancelled reports that verification has started.
 */
interface VerifyListener {
    fun onVerified()
    fun onCancelled()
    fun onError(error: String)
    fun onUpdateRequired()
}
