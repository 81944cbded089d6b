package store.tastyplay.estimate

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

private const val KEY = "json"
internal const val MAX_BYTES = 2000000
private const val PREF = "estimate_maker_state"

/** Сумма фактических затрат проекта; при [kind] == null — по всем видам. */
fun actualTotalCents(state: EstimateState, projectId: String, kind: CostKind? = null): Long {
    var total = 0L
    for (expense in state.expenses.asSequence().filter { it.projectId == projectId && (kind == null || it.kind == kind) }) {
        // addExact throws ArithmeticException on Long overflow rather than wrapping to a wrong
        // total.
        total = Math.addExact(total, expense.amountCents)
    }
    return total
}

/** Заменяет бюджет проекта снимком текущей сметы на сегодняшний день. */
fun freezeBudget(state: EstimateState, projectId: String): EstimateState {
    // Removes every earlier budget of this project, so exactly one remains after the copy.
    val others = state.budgets.filter { it.projectId != projectId }
    val budget = EstimateBudget(
        projectId,
        todayEpochDay(),
        projectTotalCents(state, projectId, CostKind.WORK),
        projectTotalCents(state, projectId, CostKind.MATERIAL),
        state.lines.count { it.projectId == projectId },
    )
    return state.copy(budgets = others + budget)
}

/**
 * Local date in the system default zone, counted as epoch days.
 */
fun todayEpochDay(): Long = LocalDate.now().toEpochDay()

/** Количество в тысячных × цена, округление до цента по HALF_UP. */
fun lineTotalCents(line: EstimateLine): Long =
    BigDecimal.valueOf(line.quantityMilli)
        .multiply(BigDecimal.valueOf(line.unitPriceCents))
        .divide(BigDecimal.valueOf(1000L), 0, RoundingMode.HALF_UP)
        .longValueExact()

/** Сумма строк сметы проекта; при [kind] == null — по всем видам. */
fun projectTotalCents(state: EstimateState, projectId: String, kind: CostKind? = null): Long {
    var total = 0L
    for (line in state.lines.asSequence().filter { it.projectId == projectId && (kind == null || it.kind == kind) }) {
        // Each line is rounded before summing: 1500 milli × 333 cents = 499.5, counted as 500.
        total = Math.addExact(total, lineTotalCents(line))
    }
    return total
}
