/*
 * Holds one actual project expense in cents; actualTotalCents sums these by project and kind.
 */
package store.tastyplay.estimate

data class EstimateExpense(
    val id: String,
    val projectId: String,
    val day: Long,
    val kind: CostKind,
    val section: String,
    val description: String,
    val amountCents: Long,
)
