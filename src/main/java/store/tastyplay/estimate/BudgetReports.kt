/*
 * Builds a project's budget report from an EstimateState, either as semicolon-separated CSV bytes
 * or as a multi-page PDF, and can write either to a content URI. Both formats list the same
 * expenses, chosen and ordered by one shared helper. The PDF is drawn top to bottom with a running
 * baseline y. Whenever the next line would pass the bottom limit, a new page is started and its
 * header and footer are redrawn. The URI functions open the stream, pass it to the writer and
 * close it.
 */
package store.tastyplay.estimate

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.IOException
import java.io.OutputStream
import java.math.BigDecimal

object BudgetReports {
    /**
     * Ties on the same day are broken by id, so entries entered on one day always come out in the
     * same order.
     */
    private fun expenses(state: EstimateState, project: EstimateProject): List<EstimateExpense> {
        return state.expenses.filter { it.projectId == project.id }
            .sortedWith(compareBy<EstimateExpense> { it.day }.thenBy { it.id })
    }

    /**
     * A value whose first non-blank character is =, +, - or @, or that starts with a tab, gets a
     * leading apostrophe so a spreadsheet shows it as text: "-500" becomes "'-500". Inner quotes
     * are then doubled and the whole value quoted, so a"b becomes "a""b".
     */
    private fun csvCell(value: String): String {
        val spreadsheetFormula =
            value.trimStart().firstOrNull() in listOf('=', '+', '-', '@') || value.startsWith('\t')
        val safe = if (spreadsheetFormula) "'$value" else value
        return "\"${safe.replace("\"", "\"\"")}\""
    }

    /**
     * Amounts go from cents to scale-2 decimals with a comma separator, so 123456 becomes
     * "1234,56". That comma is why fields are split by semicolons. Rows end with CRLF, including
     * the last one.
     */
    fun csv(state: EstimateState, project: EstimateProject): ByteArray {
        val rows = mutableListOf(
            listOf("Объект", "Дата", "Тип", "Раздел", "Описание", "Сумма, ₽")
        )
        expenses(state, project).forEach { e ->
            rows += listOf(
                project.title,
                budgetDate(e.day),
                if (e.kind == CostKind.WORK) "Работы" else "Материалы",
                e.section,
                e.description,
                BigDecimal.valueOf(e.amountCents, 2).toPlainString().replace('.', ',')
            )
        }
        // Text starts with a UTF-8 byte order mark.
        val text = "\uFEFF" + rows.joinToString("\r\n") { row ->
            row.joinToString(";") { csvCell(it) }
        } + "\r\n"
        return text.toByteArray(Charsets.UTF_8)
    }

    @Throws(IOException::class)
    fun writePdf(state: EstimateState, project: EstimateProject, output: OutputStream) {
        // The bold, title, small and line paints are copied from text and then changed, so they
        // inherit its antialiasing, colour and size unless overridden.
        val document = PdfDocument()
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(28, 57, 52); textSize = 11f; typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        val bold = Paint(text).apply { typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) }
        val title = Paint(bold).apply { textSize = 18f; color = Color.rgb(11, 98, 87) }
        val small = Paint(text).apply { textSize = 9f }
        val line = Paint(text).apply { color = Color.rgb(204, 220, 214); strokeWidth = 1f }
        val pageWidth = PAGE_WIDTH; val pageHeight = PAGE_HEIGHT; val left = LEFT; val top = 68f; val bottom = 784f
        var page: PdfDocument.Page? = null
        var pageNo = 0; var y = 0f

        // PdfDocument allows only one open page at a time, so the previous page is finished first.
        // Then y is reset to the top of the text area.
        fun startPage() {
            page?.let { document.finishPage(it) }
            pageNo += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create())
            val c = page!!.canvas
            c.drawText("СМЕТА ПО ДЕЛУ · ПЛАН И ФАКТ", left, 31f, small)
            c.drawText("Страница $pageNo", 475f, 31f, small)
            c.drawLine(left, 43f, pageWidth - left, 43f, line)
            c.drawLine(left, pageHeight - 41f, pageWidth - left, pageHeight - 41f, line)
            c.drawText("По введённым данным. Не чек; налоги и НДС не рассчитываются.", left, pageHeight - 25f, small)
            y = top
        }
        fun ensure(height: Float) { if (y + height > bottom) startPage() }
        // Each LF-separated line is wrapped separately. A blank line advances by textSize + 5 and
        // draws nothing. The gap is added once, after the whole value.
        fun writeLine(value: String, paint: Paint = text, gap: Float = 6f) {
            val cleanValue = value.replace('\r', ' ')
            for (sourceLine in cleanValue.split('\n')) {
                var remaining = sourceLine.trim()
                if (remaining.isEmpty()) { ensure(paint.textSize + 5f); y += paint.textSize + 5f; continue }
                while (remaining.isNotEmpty()) {
                    val maxWidth = pageWidth - left * 2f
                    // coerceAtLeast(1) ensures at least one character is drawn per pass, even if
                    // one glyph is wider than the area. Without it the loop would never advance.
                    var count = paint.breakText(remaining, true, maxWidth, null).coerceAtLeast(1)
                    if (count < remaining.length) {
                        // This backs up to the last space before the break. For "ab cd" with count
                        // 4, lastSpace is 2, so "ab" is drawn and "cd" remains. If there is no
                        // space after index 0, the line is cut at count.
                        val lastSpace = remaining.lastIndexOf(' ', count - 1)
                        if (lastSpace > 0) count = lastSpace
                    }
                    val part = remaining.substring(0, count)
                    ensure(paint.textSize + 6f); page!!.canvas.drawText(part, left, y, paint); y += paint.textSize + 6f
                    remaining = remaining.substring(count).trimStart()
                }
            }
            y += gap
        }

        // The finally block closes the document even if drawing, overflow checks or writeTo throw.
        try {
            startPage()
            writeLine(project.title, title, 9f)
            writeLine("Отчёт составлен ${budgetDate(todayEpochDay())}", small)
            if (project.note.isNotBlank()) writeLine(project.note)

            // Only the first budget stored for the project is used as the plan.
            val plan = state.budgets.firstOrNull { it.projectId == project.id }
            writeLine("Зафиксированный план", bold)
            if (plan == null) {
                writeLine("Бюджет не зафиксирован. Плановые итоги и отклонение не определены.")
            } else {
                writeLine("Дата плана: ${budgetDate(plan.day)}; позиций: ${plan.positionCount}")
                writeLine("Работы: ${money(plan.workCents)}"); writeLine("Материалы: ${money(plan.materialCents)}")
                // addExact throws ArithmeticException on overflow instead of printing a wrapped
                // total.
                writeLine("Всего план: ${money(Math.addExact(plan.workCents, plan.materialCents))}", bold)
            }

            writeLine("Введённые фактические расходы", bold)
            writeLine("Работы: ${money(actualTotalCents(state, project.id, CostKind.WORK))}")
            writeLine("Материалы: ${money(actualTotalCents(state, project.id, CostKind.MATERIAL))}")
            val actual = actualTotalCents(state, project.id)
            writeLine("Всего расходов: ${money(actual)}", bold)
            if (plan != null) {
                // A positive diff means spending is over plan. Otherwise the remaining amount is
                // shown as -diff: plan 100000 and actual 80000 give -20000, shown as 20000 left.
                // Zero shows 0 left.
                val diff = Math.subtractExact(actual, Math.addExact(plan.workCents, plan.materialCents))
                val text = if (diff > 0) "Расходы выше плана на ${money(diff)}" else "До суммы плана: ${money(-diff)}"
                writeLine(text, bold)
                writeLine("Разница не является прибылью или прогнозом окончательной стоимости.", small)
            }
            writeLine("Текущая смета: ${money(projectTotalCents(state, project.id))}. Редактирование сметы само по себе не меняет зафиксированный план.", small)

            val log = expenses(state, project)
            writeLine("Журнал расходов · ${log.size} записей", title, 10f)
            if (log.isEmpty()) writeLine("Расходы пока не внесены.")
            log.forEachIndexed { index, e ->
                ensure(66f)
                writeLine("${index + 1}. ${budgetDate(e.day)} · ${if (e.kind == CostKind.WORK) "Работы" else "Материалы"} · ${money(e.amountCents)}", bold, 2f)
                writeLine(e.section, small, 2f)
                writeLine(e.description, text, 9f)
            }
            // The open page must be finished before writeTo, or it would not be written.
            page?.let { document.finishPage(it) }
            page = null
            document.writeTo(output)
        } finally {
            document.close()
        }
    }

    @Throws(IOException::class)
    fun pdfToUri(context: Context, state: EstimateState, project: EstimateProject, uri: Uri) {
        // If openOutputStream returns null, error throws IllegalStateException. The use block
        // closes the stream even when writePdf throws.
        context.contentResolver.openOutputStream(uri)?.use { writePdf(state, project, it) }
            ?: error("Не удалось открыть файл")
    }

    @Throws(IOException::class)
    fun csvToUri(context: Context, state: EstimateState, project: EstimateProject, uri: Uri) {
        context.contentResolver.openOutputStream(uri)?.use { it.write(csv(state, project)) }
            ?: error("Не удалось открыть файл")
    }
}
