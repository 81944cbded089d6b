/*
 * Turns a content-type function for a single line into a lookup by index over items, as a lazy
 * list expects.
 */
package store.tastyplay.estimate

internal class LineItemsContentType(
    private val contentType: (EstimateLine) -> Any?,
    private val items: List<EstimateLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
