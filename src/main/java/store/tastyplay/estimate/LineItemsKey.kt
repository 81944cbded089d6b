/*
 * Maps a list index to the key of the line stored at that index.
 */
package store.tastyplay.estimate

internal class LineItemsKey(
    private val key: (EstimateLine) -> Any,
    private val items: List<EstimateLine>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
