/*
 * Maps a list index to the key of the project stored there.
 */
package store.tastyplay.estimate

internal class ProjectItemsKey(
    private val key: (EstimateProject) -> Any,
    private val items: List<EstimateProject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
