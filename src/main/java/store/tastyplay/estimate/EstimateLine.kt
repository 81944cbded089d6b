package store.tastyplay.estimate

/** Строка сметы. */
data class EstimateLine(
    val id: String,
    val projectId: String,
    val section: String,
    val kind: CostKind,
    val name: String,
    val unit: String,
    /** Количество × 1000. */
    val quantityMilli: Long,
    /** Цена за единицу в центах. */
    val unitPriceCents: Long,
)
