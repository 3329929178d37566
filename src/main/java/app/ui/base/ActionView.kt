/*
 * Callbacks a presenter reports list loading progress, failures and item changes through.
 */
package app.ui.base

interface ActionView {
    fun onLoadFailed(error: String)
    fun onLoadFinished(scrollToTop: Boolean)
    fun onItemsChanged(scrollToTop: Boolean)
    fun onLoadStarted()
}
