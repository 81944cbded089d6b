package store.tastyplay.estimate

/** Вид затрат: работы или материалы. */
enum class CostKind {
    /**
     * freezeBudget keeps separate WORK and MATERIAL totals, one per kind.
     */
    WORK,
    MATERIAL,
}
