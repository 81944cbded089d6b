/*
 * Drives the budget dialog through the real screen and checks stored state after each action, then
 * calls the budget reports directly. The seeded project's material plan starts at 300000 cents.
 * Buttons are found by visible text and, where several match, by position, so card order matters.
 */
package store.tastyplay.estimate

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The 1000dp screen height lets the lazy list compose enough rows for the text lookups to find
 * them.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class BudgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = Screen(compose)

    /**
     * The budget button exists only while a project is selected, so a project is already selected
     * after start.
     */
    private fun openBudget() {
        screen.start()
        compose.onNodeWithText("Бюджет и факт").performClick()
    }

    @Test
    fun planIsFixedAndReplacedAndExpensesAreAddedEditedAndDeleted() {
        openBudget()
        // Fixing the plan copies the estimate's material total, 300000 cents, into materialCents.
        compose.onNodeWithText("Зафиксировать план").performClick()
        assertEquals(300000L, screen.saved().budgets.single().materialCents)

        compose.onNodeWithText("Закрыть").performClick()
        // Index 1 is the seeded line's edit button, and index 0 belongs to the project card.
        compose.onAllNodesWithText("Изменить")[1].performClick()
        compose.onNodeWithText("Количество").performTextReplacement("3")
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Бюджет и факт").performClick()
        // A plan already exists, so replacing it asks for confirmation. The new plan follows the
        // edited quantity: 450000 cents.
        compose.onNodeWithText("Заменить план").performClick()
        compose.onNodeWithText("Заменить").performClick()
        assertEquals(450000L, screen.saved().budgets.single().materialCents)

        compose.onNodeWithText("Добавить расход").performClick()
        // "1200,50" is 120050 cents. Without a description the expense is refused and nothing is
        // stored.
        compose.onNodeWithText("Сумма, ₽").performTextInput("1200,50")
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Укажите раздел, описание", substring = true).assertExists()
        assertTrue(screen.saved().expenses.isEmpty())
        compose.onNodeWithText("Описание").performTextInput("Клей")
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Всего расходов: ${money(120050)}").assertExists()
        compose.onNodeWithText("До суммы плана: ${money(450000 - 120050)}").assertExists()

        // The expense list scrolls inside the dialog. The last scrollable node is scrolled until
        // the expense is composed, so its buttons can be found.
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Описание: Клей"))
        compose.onAllNodesWithText("Изменить").onLast().performClick()
        compose.onNodeWithText("Сумма, ₽").performTextReplacement("5000")
        compose.onNodeWithText("Сохранить").performClick()
        // 5000 becomes 500000 cents, which is 50000 over the 450000 plan, so the text switches
        // from remaining to overspend.
        compose.onNodeWithText("Расходы выше плана на ${money(50000)}").assertExists()
        assertEquals(listOf(500000L), screen.saved().expenses.map { it.amountCents })

        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Описание: Клей"))
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.onNodeWithText("Удалить расход?").assertExists()
        // The confirmation's own Удалить button is now the last node with that text.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        assertTrue(screen.saved().expenses.isEmpty())
    }

    @Test
    fun budgetPdfAndExpenseCsvAreRefusedWithoutPro() {
        openBudget()
        for (button in listOf("PDF", "CSV")) {
            val output = screen.saveThroughPicker(button)
            screen.waitForText("Подтвердите доступ PRO перед сохранением")
            assertEquals(0, output.size())
            compose.onNodeWithText("Закрыть").assertExists()
        }
        assertFalse(ProPurchase(screen.context).active())
    }

    /**
     * Two expenses share day 20002 and differ only by id, so their CSV order depends on id. The
     * descriptions carry a quote and a leading equals sign.
     */
    private val expenses = listOf(
        EstimateExpense("b23e4567-e89b-12d3-a456-426614174000", project.id, 20002, CostKind.WORK, "Стены", "=SUM(A1)", 123456),
        EstimateExpense("a23e4567-e89b-12d3-a456-426614174000", project.id, 20002, CostKind.MATERIAL, "Пол", "Клей \"Про\"", 5000),
        EstimateExpense("c23e4567-e89b-12d3-a456-426614174000", project.id, 20001, CostKind.MATERIAL, "Пол", "Затирка", 700),
    )

    @Test
    fun csvListsExpensesByDayThenIdWithCommaAmountsAndGuardedFormulas() {
        val text = String(BudgetReports.csv(seeded.copy(expenses = expenses), project), Charsets.UTF_8)
        // The CSV starts with a byte-order mark and ends rows with CRLF. The final empty element
        // shows that the last row ends with CRLF too.
        val rows = text.removePrefix("\uFEFF").split("\r\n")
        assertEquals("\"Объект\";\"Дата\";\"Тип\";\"Раздел\";\"Описание\";\"Сумма, ₽\"", rows[0])
        assertEquals("\"Кухня\";\"05.10.2024\";\"Материалы\";\"Пол\";\"Затирка\";\"7,00\"", rows[1])
        assertEquals("\"Кухня\";\"06.10.2024\";\"Материалы\";\"Пол\";\"Клей \"\"Про\"\"\";\"50,00\"", rows[2])
        // Inner quotes are doubled, a leading = gets an apostrophe so it is not read as a formula,
        // and 123456 cents prints as 1234,56.
        assertEquals("\"Кухня\";\"06.10.2024\";\"Работы\";\"Стены\";\"'=SUM(A1)\";\"1234,56\"", rows[3])
        assertEquals(listOf(""), rows.drop(4))
    }

    @Test
    fun budgetPdfHoldsThePlanTheActualTotalsAndTheDifference() {
        // Works total 123456 and materials 5000 + 700 = 5700, so 129156 in all, against the fixed
        // 300000 plan.
        val state = freezeBudget(seeded, project.id).copy(expenses = expenses)
        val output = ByteArrayOutputStream()
        BudgetReports.writePdf(state, project, output)
        val text = Loader.loadPDF(output.toByteArray()).use { PDFTextStripper().getText(it) }
        for (expected in listOf(
            "Всего план: ${money(300000)}",
            "Работы: ${money(123456)}",
            "Материалы: ${money(5700)}",
            "Всего расходов: ${money(129156)}",
            "До суммы плана: ${money(300000 - 129156)}",
            "Журнал расходов · 3 записей",
        )) {
            assertTrue(expected, text.contains(expected))
        }
    }
}
