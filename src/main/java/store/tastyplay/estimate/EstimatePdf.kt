/*
 * Draws one project's cost lines into a 595×842-point (A4) PDF and saves it either to a content
 * URI or to the app cache. write filters the state's lines by project and groups them by trimmed
 * section name. It then draws them top to bottom with a single y cursor. The local functions
 * startPage and ensure share that cursor, the page counter and the current canvas with the drawing
 * code. A new page opens whenever the next block would pass BOTTOM. money, quantity and fit format
 * each value and clip it to its column.
 */
package store.tastyplay.estimate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Page size is in PDF points. LEFT and RIGHT bound the text column, so every right-aligned value
 * ends at x 557.
 */
internal const val PAGE_WIDTH = 595

internal const val PAGE_HEIGHT = 842

internal const val LEFT = 38f

internal const val RIGHT = 557f

/**
 * Content may not go lower than this y. The footer rule and note sit below it, at 800 and 816.
 */
internal const val BOTTOM = 785f

/**
 * The cents are turned into a two-place decimal: 123456 becomes 1234.56 and prints with ru-RU
 * grouping and a comma, followed by the rouble sign.
 */
fun money(cents: Long): String =
    NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(BigDecimal.valueOf(cents, 2)) + " ₽"

/**
 * Quantities are stored in thousandths: 1500 gives 1.500, then 1.5, printed as "1,5". 2000 prints
 * as "2".
 */
fun quantity(milli: Long): String =
    BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Each run of characters other than Latin or Cyrillic letters, digits, "_" and "-" collapses to
 * one hyphen. For example, "Ремонт Кухни!" becomes "ремонт-кухни".
 */
fun safeFileName(title: String): String {
    val slug = title.lowercase(Locale.forLanguageTag("ru-RU"))
        .replace(Regex("[^a-zа-яё0-9_-]+"), "-")
        .trim('-')
        .take(50)
    // A title with no allowed characters still yields a usable name.
    return slug.ifBlank { "smeta" }
}

object EstimatePdf {
    @Throws(IOException::class)
    fun write(state: EstimateState, project: EstimateProject, output: OutputStream) {
        // Only these lines are drawn as rows. The summary totals come from projectTotalCents
        // instead.
        val lines = state.lines.filter { it.projectId == project.id }
        val doc = PdfDocument()
        val dark = Color.rgb(31, 52, 49)
        val accent = Color.rgb(11, 98, 87)
        val muted = Color.rgb(104, 118, 114)
        val softGreen = Color.rgb(238, 246, 241)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = dark
            textSize = 11f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        val small = Paint(text).apply { textSize = 9f }
        val bold = Paint(text).apply { typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) }
        val title = Paint(bold).apply { textSize = 20f; color = accent }
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(209, 225, 218); strokeWidth = 1f }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = softGreen }
        // Drawing state is shared by startPage, ensure and the body below. canvas is assigned only
        // in startPage, so startPage must run before anything is drawn.
        var pageNo = 0
        var page: PdfDocument.Page? = null
        lateinit var canvas: Canvas
        var y = 0f
        fun startPage() {
            // The previous page is finished before another is started, because PdfDocument allows
            // only one open page.
            page?.let { doc.finishPage(it) }
            pageNo += 1
            page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNo).create())
            canvas = page!!.canvas
            canvas.drawText("СМЕТА ПО ДЕЛУ", LEFT, 32f, Paint(bold).apply { textSize = 9f; color = accent })
            canvas.drawText("Страница $pageNo", RIGHT - 60f, 32f, Paint(small).apply { color = muted })
            canvas.drawLine(LEFT, 43f, RIGHT, 43f, line)
            canvas.drawLine(LEFT, BOTTOM + 15f, RIGHT, BOTTOM + 15f, line)
            canvas.drawText("Расчёт по введённым ценам. Налоги и НДС не рассчитываются.", LEFT, BOTTOM + 31f, Paint(small).apply { color = muted })
            // Content restarts at y 68, below the header rule at 43.
            y = 68f
        }
        // For example, with y at 760, ensure(34f) gives 794 > 785, so a new page opens.
        fun ensure(space: Float) { if (y + space > BOTTOM) startPage() }
        try {
            startPage()
            canvas.drawText("Смета: ${fit(project.title, title, 430f)}", LEFT, y, title)
            y += 24f
            val date = LocalDate.ofEpochDay(project.createdDay).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU")))
            canvas.drawText("Создана $date", LEFT, y, Paint(small).apply { color = muted })
            y += 17f
            if (project.note.isNotBlank()) {
                canvas.drawText(fit(project.note, text, RIGHT - LEFT), LEFT, y, text)
                y += 20f
            }
            y += 8f
            // The linked map keeps sections in the order of their first line. Names that differ
            // only in surrounding whitespace merge into one section.
            val grouped = linkedMapOf<String, MutableList<EstimateLine>>()
            lines.forEach { grouped.getOrPut(it.section.trim()) { mutableListOf() }.add(it) }
            // With no lines, the placeholder is drawn and the summary block still follows, using
            // whatever projectTotalCents returns.
            if (lines.isEmpty()) {
                canvas.drawText("Позиции пока не добавлены.", LEFT, y, text)
                y += 25f
            }
            grouped.forEach { (section, rows) ->
                ensure(64f)
                canvas.drawRoundRect(LEFT, y - 13f, RIGHT, y + 12f, 4f, 4f, fill)
                canvas.drawText(fit(section, bold, RIGHT - LEFT - 20f), LEFT + 9f, y + 4f, bold)
                y += 35f
                rows.forEach { costLine ->
                    ensure(34f)
                    val kind = if (costLine.kind == CostKind.WORK) "Работа" else "Материал"
                    canvas.drawText(fit(costLine.name, text, 248f), LEFT, y, text)
                    canvas.drawText(fit("$kind · ${quantity(costLine.quantityMilli)} ${costLine.unit}", small, 248f), LEFT, y + 13f, Paint(small).apply { color = muted })
                    canvas.drawText(fit(money(costLine.unitPriceCents), small, 92f), 324f, y + 5f, small)
                    val total = money(lineTotalCents(costLine))
                    canvas.drawText(total, RIGHT - bold.measureText(total), y + 5f, bold)
                    y += 31f
                    canvas.drawLine(LEFT, y - 7f, RIGHT, y - 7f, line)
                }
                ensure(25f)
                // Math.addExact throws ArithmeticException on Long overflow. The finally block
                // still closes the document.
                val sectionTotal = rows.fold(0L) { acc, row -> Math.addExact(acc, lineTotalCents(row)) }
                val sectionText = "Раздел: ${money(sectionTotal)}"
                canvas.drawText(sectionText, RIGHT - bold.measureText(sectionText), y + 6f, bold)
                y += 34f
            }
            // 90 points keeps the whole summary block on one page.
            ensure(90f)
            val work = projectTotalCents(state, project.id, CostKind.WORK)
            val materials = projectTotalCents(state, project.id, CostKind.MATERIAL)
            val grand = Math.addExact(work, materials)
            canvas.drawText("Работы", LEFT, y, text)
            canvas.drawText(money(work), RIGHT - text.measureText(money(work)), y, text)
            y += 20f
            canvas.drawText("Материалы", LEFT, y, text)
            canvas.drawText(money(materials), RIGHT - text.measureText(money(materials)), y, text)
            y += 29f
            canvas.drawLine(LEFT, y - 17f, RIGHT, y - 17f, line)
            val total = "Итого: ${money(grand)}"
            canvas.drawText(total, RIGHT - title.measureText(total), y + 3f, title)
            // The last page is still open here, and writeTo requires every page to be finished.
            page?.let { doc.finishPage(it) }
            doc.writeTo(output)
        } finally {
            // Releases the document even when drawing or writing throws.
            doc.close()
        }
    }

    /**
     * Line breaks become spaces so that each value draws on one line.
     */
    private fun fit(value: String, paint: Paint, maxWidth: Float): String {
        val clean = value.replace('\n', ' ').replace('\r', ' ').trim()
        if (paint.measureText(clean) <= maxWidth) return clean
        var end = clean.length
        // Characters are dropped one at a time until the text plus "…" fits. If nothing fits, only
        // "…" is returned.
        while (end > 0 && paint.measureText(clean.substring(0, end) + "…") > maxWidth) end -= 1
        return clean.substring(0, end) + "…"
    }

    @Throws(IOException::class)
    fun writeToUri(context: Context, state: EstimateState, project: EstimateProject, uri: Uri) {
        // A null stream triggers error(), which throws IllegalStateException. use closes the
        // stream after write finishes or fails.
        context.contentResolver.openOutputStream(uri)?.use { write(state, project, it) }
            ?: error("Не удалось открыть файл")
    }

    @Throws(IOException::class)
    fun writeToCache(context: Context, state: EstimateState, project: EstimateProject): File {
        // Files go under the cache directory's "shared" folder. Projects with the same title map
        // to the same file name, so a later export overwrites an earlier one.
        val directory = File(context.cacheDir, "shared").apply { mkdirs() }
        val file = File(directory, "${safeFileName(project.title)}.pdf")
        file.outputStream().use { write(state, project, it) }
        return file
    }
}
