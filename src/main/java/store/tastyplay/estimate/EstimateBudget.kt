package store.tastyplay.estimate

/**
 * Зафиксированный бюджет проекта на день [day]: суммы работ и материалов
 * и число строк сметы на момент фиксации.
 */
data class EstimateBudget(
    val projectId: String,
    val day: Long,
    val workCents: Long,
    val materialCents: Long,
    val positionCount: Int,
)
