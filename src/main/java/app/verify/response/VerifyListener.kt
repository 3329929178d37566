package app.verify.response

/**
 * What a screen hears from device verification.
 */
interface VerifyListener {
    /**
     * onVerified and onUpdateRequired are exclusive outcomes of a reply that has data.
     */
    fun onVerified()
    fun onVerifyStarted()
    fun onError(error: String)
    fun onUpdateRequired()
}
