package store.tastyplay.estimate

/** Вид затрат: работы или материалы. */
enum class CostKind(val label: String) {
    /**
     * freezeBudget keeps separate WORK and MATERIAL totals, one per kind.
     */
    WORK("Работы"),
    MATERIAL("Материалы"),
}
