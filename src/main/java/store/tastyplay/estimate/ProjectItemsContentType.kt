/*
 * Turns a content-type function for a single project into a lookup by index over items.
 */
package store.tastyplay.estimate

internal class ProjectItemsContentType(
    private val contentType: (EstimateProject) -> Any?,
    private val items: List<EstimateProject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
