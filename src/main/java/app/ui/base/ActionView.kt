package app.ui.base

/**
 * Callbacks received by a presenter's listener. release() drops the listener.
 */
interface ActionView {
    fun onSelected(command: String)
    fun onEnabledChanged(enabled: Boolean)
    fun onVisibilityChanged(visible: Boolean)
    fun onDismiss()
}
