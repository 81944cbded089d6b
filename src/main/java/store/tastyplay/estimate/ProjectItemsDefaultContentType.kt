/*
 * Every project row gets the same null content type.
 */
package store.tastyplay.estimate

/**
 * Returns null for every project, whatever its contents.
 */
internal object ProjectItemsDefaultContentType : (EstimateProject) -> Any? {
    override fun invoke(project: EstimateProject): Any? = null
}
