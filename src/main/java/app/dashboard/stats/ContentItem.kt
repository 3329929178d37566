package app.dashboard.stats

/**
 * A plain holder; value and total are kept exactly as given.
 */
class ContentItem(
    val title: String,
    val value: Long,
    val total: Long,
    val color: Int
)
{

}
