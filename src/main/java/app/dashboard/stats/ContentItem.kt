package app.dashboard.stats

/**
 * A plain holder; startTime and endTime are kept exactly as given.
 */
class ContentItem(
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val count: Int
)
{

}
