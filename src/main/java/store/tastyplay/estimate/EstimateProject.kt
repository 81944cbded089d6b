/*
 * Holds one estimate's id, title, note and creation epoch day.
 */
package store.tastyplay.estimate

data class EstimateProject(
    val id: String,
    val title: String,
    val note: String,
    val createdDay: Long
)
