/*
 * Every estimate line gets the same null content type.
 */
package store.tastyplay.estimate

/**
 * Returns null for every line, whatever its contents.
 */
internal object LineItemsDefaultContentType : (EstimateLine) -> Any? {
    override fun invoke(line: EstimateLine): Any? = null
}
