package app.action.holder

// Returns a picker entry's value, or its title for display
object PositionPickerFunction : (Any, Boolean) -> Any? {
    override fun invoke(item: Any, asValue: Boolean): Any? {
        return if (item is Map<*, *>) {
            // A non-map entry is returned as its string form in both modes.
            if (asValue) item["value"] else item["title"] as? String
        } else {
            item.toString()
        }
    }
}
