/*
 * Holds every project, line, budget and expense together; each list defaults to empty.
 */
package store.tastyplay.estimate

data class EstimateState(
    val projects: List<EstimateProject> = emptyList(),
    val lines: List<EstimateLine> = emptyList(),
    val budgets: List<EstimateBudget> = emptyList(),
    val expenses: List<EstimateExpense> = emptyList(),
)
