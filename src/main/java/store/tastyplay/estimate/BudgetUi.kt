/*
 * Shows one project's frozen budget plan beside its recorded expenses, and an editor for adding or
 * changing a single expense. BudgetDialog reads the plan and the project's expenses from the
 * EstimateState it is given. Every change (freezing the plan, deleting, saving an expense) builds
 * a new EstimateState copy and passes it to onChange, and a sub-dialog closes only when onChange
 * returns true. ExpenseEditor keeps its own form state, checks it when Save is pressed and hands a
 * finished EstimateExpense to onSave. PDF and CSV export are left entirely to the onPdf and onCsv
 * callbacks.
 */
package store.tastyplay.estimate

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Zero-padded day.month.year pattern shared by plan dates, expense rows and the editor's date
 * button.
 */
private val budgetDateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Converts a count of days since 1970-01-01 into display text, e.g. day 0 gives "01.01.1970" and
 * day 1 gives "02.01.1970".
 */
fun budgetDate(day: Long): String = LocalDate.ofEpochDay(day).format(budgetDateFormat)

@Composable
fun BudgetDialog(
    state: EstimateState,
    project: EstimateProject,
    onChange: (EstimateState) -> Boolean,
    onDismiss: () -> Unit,
    onPdf: () -> Unit,
    onCsv: () -> Unit,
) {
    // Only the first budget whose projectId matches is used; null selects the "plan not frozen"
    // branch and hides the plan-versus-actual delta.
    val budget = state.budgets.firstOrNull { it.projectId == project.id }
    // Newest day first, with ties ordered by id so the order is the same on every recomposition;
    // this matters because only the first 40 entries are rendered below.
    val expenses = state.expenses.filter { it.projectId == project.id }
        .sortedWith(compareByDescending<EstimateExpense> { it.day }.thenBy { it.id })
    var showReplaceConfirm by remember { mutableStateOf(false) }
    // editingExpense stays null for a new expense and holds the original record while editing; the
    // onSave branch below relies on that difference.
    var showExpenseEditor by remember { mutableStateOf(false) }
    var editingExpense by remember { mutableStateOf<EstimateExpense?>(null) }
    var expenseToDelete by remember { mutableStateOf<EstimateExpense?>(null) }
    // Computed once per composition and reused for both the total line and the delta, so the two
    // always agree.
    val actualTotal = actualTotalCents(state, project.id)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Бюджет и факт") },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onPdf) { Text("PDF") }
                TextButton(onClick = onCsv) { Text("CSV") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        text = {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 590.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Text(project.title, fontWeight = FontWeight.Bold)
                    Text("Бюджет фиксирует итоги работ и материалов. Факт — только введённые вами расходы.")
                }
                item {
                    Card {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            if (budget == null) {
                                Text("Бюджет ещё не зафиксирован", fontWeight = FontWeight.Bold)
                                Text(
                                    "Сначала сохраните план из текущей сметы. Изменения сметы не меняют этот план автоматически."
                                )
                            } else {
                                Text("План от ${budgetDate(budget.day)} · ${budget.positionCount} позиций", fontWeight = FontWeight.Bold)
                                Text("Работы: ${money(budget.workCents)}")
                                Text("Материалы: ${money(budget.materialCents)}")
                                // Math.addExact throws ArithmeticException on Long overflow
                                // instead of silently wrapping to a wrong total.
                                Text("Всего план: ${money(Math.addExact(budget.workCents, budget.materialCents))}")
                            }
                            HorizontalDivider()
                            Text("Факт работ: ${money(actualTotalCents(state, project.id, CostKind.WORK))}")
                            Text("Факт материалов: ${money(actualTotalCents(state, project.id, CostKind.MATERIAL))}")
                            Text("Всего расходов: ${money(actualTotal)}", fontWeight = FontWeight.Bold)
                            if (budget != null) {
                                // delta is actual minus plan. With a plan of 150000 cents and
                                // 120000 spent, delta is -30000 and the else branch shows
                                // money(30000) left. A delta of exactly 0 also falls into the else
                                // branch and shows a zero remainder.
                                val delta = Math.subtractExact(actualTotal, Math.addExact(budget.workCents, budget.materialCents))
                                Text(
                                    if (delta > 0) "Расходы выше плана на ${money(delta)}"
                                    else "До суммы плана: ${money(-delta)}",
                                )
                                Text("Разница не является прибылью или прогнозом окончательной стоимости.")
                            }
                        }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A first freeze is applied directly, and its onChange result is not
                        // checked. Replacing an existing plan goes through a confirmation dialog
                        // because the snapshot would be overwritten.
                        OutlinedButton(
                            onClick = {
                                if (budget == null) onChange(freezeBudget(state, project.id)) else showReplaceConfirm = true
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text(if (budget == null) "Зафиксировать план" else "Заменить план") }
                        // Clearing editingExpense before opening makes the editor start with
                        // empty, default fields in create mode.
                        Button(
                            onClick = {
                                editingExpense = null
                                showExpenseEditor = true
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("Добавить расход") }
                    }
                }
                item {
                    // The count covers all of the project's expenses, even when fewer than that
                    // are shown below.
                    Text("Расходов: ${expenses.size}", fontWeight = FontWeight.Bold)
                    if (expenses.isEmpty()) {
                        Text("Добавьте оплату работ или покупку материалов. Приложение не подтверждает платёж и не создаёт чек.")
                    }
                    if (expenses.size > 40) {
                        Text("Показаны последние 40 записей. PDF и CSV содержат все расходы объекта.")
                    }
                }
                // Keys are expense ids, so Compose keeps each card matched to its record when the
                // list is re-sorted or entries are removed.
                items(expenses.take(40), key = { it.id }) { expense ->
                    Card {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text("${budgetDate(expense.day)} · ${expense.kind.label}", fontWeight = FontWeight.Bold)
                            Text("Раздел: ${expense.section}")
                            Text("Описание: ${expense.description}")
                            Text("Сумма: ${money(expense.amountCents)}", fontWeight = FontWeight.Bold)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = {
                                    editingExpense = expense
                                    showExpenseEditor = true
                                }) { Text("Изменить") }
                                OutlinedButton(onClick = { expenseToDelete = expense }) { Text("Удалить") }
                            }
                        }
                    }
                }
            }
        },
    )

    // If onChange returns false, the confirmation stays open so the user can retry or cancel.
    if (showReplaceConfirm) {
        AlertDialog(
            onDismissRequest = { showReplaceConfirm = false },
            title = { Text("Заменить план?") },
            text = {
                Text(
                    "Текущие сумма плана и позиции будут заменены новым слепком сметы. Существующие расходы не удаляются."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val updated = freezeBudget(state, project.id)
                    if (onChange(updated)) showReplaceConfirm = false
                }) { Text("Заменить") }
            },
            dismissButton = { TextButton(onClick = { showReplaceConfirm = false }) { Text("Отмена") } },
        )
    }

    // A non-null expenseToDelete both opens this dialog and supplies the record. Deletion removes
    // every expense with that id, across all projects.
    expenseToDelete?.let { expense ->
        AlertDialog(
            onDismissRequest = { expenseToDelete = null },
            title = { Text("Удалить расход?") },
            text = { Text("«${expense.description}», ${money(expense.amountCents)}. Запись исчезнет из фактических расходов.") },
            confirmButton = {
                TextButton(onClick = {
                    val updated = state.copy(expenses = state.expenses.filterNot { it.id == expense.id })
                    if (onChange(updated)) expenseToDelete = null
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { expenseToDelete = null }) { Text("Отмена") } },
        )
    }

    // The editor stays in composition only while this flag is set. Closing it discards its
    // remembered form state, so each opening starts again from editingExpense.
    if (showExpenseEditor) {
        ExpenseEditor(
            expense = editingExpense,
            projectId = project.id,
            onDismiss = { showExpenseEditor = false },
            onSave = { saved ->
                val updated = if (editingExpense == null) state.expenses + saved else {
                    // Edit mode swaps in the saved record by id. This works because ExpenseEditor
                    // keeps the original id, and a record whose id is no longer present leaves the
                    // list unchanged.
                    state.expenses.map { if (it.id == saved.id) saved else it }
                }
                if (onChange(state.copy(expenses = updated))) showExpenseEditor = false
            },
        )
    }
}

/**
 * Form for one expense, prefilled from the given record or from defaults (today, materials, a
 * default section). On Save it checks the amount, the non-blank text fields and the date range
 * together, then either shows a single error message or calls onSave with a complete record.
 * onSave does not close the dialog; the caller decides that.
 */
@Composable
private fun ExpenseEditor(
    expense: EstimateExpense?,
    projectId: String,
    onDismiss: () -> Unit,
    onSave: (EstimateExpense) -> Unit,
) {
    val context = LocalContext.current
    var day by remember { mutableStateOf(expense?.day ?: todayEpochDay()) }
    var kind by remember { mutableStateOf(expense?.kind ?: CostKind.MATERIAL) }
    var section by remember { mutableStateOf(expense?.section ?: "Общие расходы") }
    var description by remember { mutableStateOf(expense?.description ?: "") }
    var amount by remember {
        // Cents are shown as a plain two-decimal string, e.g. 12345 becomes "123.45", so an edit
        // reopens in the same format the parser accepts.
        mutableStateOf(expense?.let { BigDecimal.valueOf(it.amountCents, 2).toPlainString() } ?: "")
    }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (expense == null) "Новый расход" else "Изменить расход") },
        confirmButton = {
            TextButton(onClick = {
                // Amount in cents: 1 .. 1 000 000 000 000
                val amountCents = runCatching {
                    // A comma is accepted as the decimal separator. Surrounding spaces are
                    // trimmed, but inner spaces or other characters make the regex fail.
                    val clean = amount.trim().replace(',', '.')
                    require(Regex("[0-9]{1,10}(\\.[0-9]{1,2})?").matches(clean))
                    // "1234,5" becomes 1234.5, then movePointRight(2) gives 123450 cents.
                    // UNNECESSARY cannot throw here because the regex allows at most two decimals.
                    // "0" or "0.00" give 0 and fail the range check. Any exception inside
                    // runCatching turns into null, which is treated as invalid.
                    BigDecimal(clean).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact()
                        .also { require(it in 1..1_000_000_000_000L) }
                }.getOrNull()
                // Epoch day 47846 is 31.12.2100
                if (amountCents == null || section.isBlank() || description.isBlank() || day !in 0..47_846L) {
                    // The same message covers every failed check, and it stays visible until a
                    // later save succeeds or the dialog closes.
                    error = "Укажите раздел, описание, дату и положительную сумму с точностью до копеек."
                } else {
                    // An edit keeps the original id and a new expense gets a random UUID. Section
                    // and description are saved trimmed; isBlank has already rejected values that
                    // contain only whitespace.
                    onSave(
                        EstimateExpense(
                            id = expense?.id ?: UUID.randomUUID().toString(),
                            projectId = projectId,
                            day = day,
                            kind = kind,
                            section = section.trim(),
                            description = description.trim(),
                            amountCents = amountCents,
                        )
                    )
                }
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // DatePickerDialog counts months from 0 while LocalDate counts from 1, hence the
                // -1 going in and +1 coming back; March is passed as 2 and returned as 2+1.
                OutlinedButton(onClick = {
                    val d = LocalDate.ofEpochDay(day)
                    DatePickerDialog(
                        context,
                        { _, y, m, dd -> day = LocalDate.of(y, m + 1, dd).toEpochDay() },
                        d.year,
                        d.monthValue - 1,
                        d.dayOfMonth,
                    ).show()
                }) { Text("Дата: ${budgetDate(day)}") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = kind == CostKind.WORK, onClick = { kind = CostKind.WORK }, label = { Text("Работы") })
                    FilterChip(selected = kind == CostKind.MATERIAL, onClick = { kind = CostKind.MATERIAL }, label = { Text("Материалы") })
                }
                // Edits longer than 60 characters are dropped and the field keeps its previous
                // text; the description (200) and amount (14) fields work the same way.
                OutlinedTextField(
                    value = section,
                    onValueChange = { if (it.length <= 60) section = it },
                    label = { Text("Раздел") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { if (it.length <= 200) description = it },
                    label = { Text("Описание") },
                    maxLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = amount,
                    onValueChange = { if (it.length <= 14) amount = it },
                    label = { Text("Сумма, ₽") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
