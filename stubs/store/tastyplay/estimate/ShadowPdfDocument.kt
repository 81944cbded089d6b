// Stand-in for the device's PDF backend. Under Robolectric android.graphics.pdf.PdfDocument has no native
// side (startPage throws "document is closed!"), so this shadow keeps the text that EstimatePdf and
// BudgetReports draw on each page and writes a real PDF with PDFBox: each string where it is drawn, in
// Roboto (Cyrillic included, from Robolectric's nativeruntime jar), one PDF page per page. Lines, shapes
// and colours are not drawn. ShadowMeasuringPaint gives the legacy graphics mode's Paint what the reports'
// layout needs and it lacks: text widths from Roboto's metrics (measureText, breakText) and copies that keep
// the text size. Both are registered for every run in src/test/resources/robolectric.properties.
package store.tastyplay.estimate

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.awt.Font
import java.awt.font.FontRenderContext
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowPaint

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Drawn(val text: String, val x: Float, val y: Float, val size: Float)

    private class TextCanvas : Canvas() {
        val drawn = mutableListOf<Drawn>()

        /**
         * Only this overload is recorded, and x is stored as given: a real Canvas also draws the
         * CharSequence and char-array overloads and shifts the text for the Paint's CENTER or
         * RIGHT alignment, which this stub ignores.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            drawn += Drawn(text, x, y, paint.textSize)
        }
    }

    @RealObject private lateinit var document: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, List<Drawn>>>()

    /**
     * There is no check for a closed document or an unfinished previous page, unlike the real
     * PdfDocument, which throws IllegalStateException in both cases.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val page = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        page.isAccessible = true
        return page.newInstance(TextCanvas(), info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info to (page.canvas as TextCanvas).drawn
    }

    /**
     * This writes even when a page is still open or the document is closed, whereas the real
     * PdfDocument throws IllegalStateException in those cases.
     */
    @Implementation
    fun writeTo(output: OutputStream) {
        PDDocument().use { document ->
            val font = PDType0Font.load(document, javaClass.getResourceAsStream("/fonts/Roboto-Regular.ttf"))
            for ((info, drawn) in pages) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                document.addPage(page)
                PDPageContentStream(document, page).use { stream ->
                    for (text in drawn) {
                        stream.beginText()
                        stream.setFont(font, text.size)
                        stream.newLineAtOffset(text.x, info.pageHeight - text.y)
                        stream.showText(text.text)
                        stream.endText()
                    }
                }
            }
            document.save(output)
        }
    }

    /** Closes the guard that the real constructor opened, as the native close would. */
    @Implementation
    fun close() {
        val guard = PdfDocument::class.java.getDeclaredField("mCloseGuard").apply { isAccessible = true }.get(document)
        guard.javaClass.getMethod("close").invoke(guard)
    }
}

@Implements(Paint::class)
class ShadowMeasuringPaint : ShadowPaint() {
    @RealObject private lateinit var paint: Paint

    /** The legacy shadow's copy leaves out the text size and typeface, which the reports' paints inherit. */
    @Implementation
    override fun __constructor__(other: Paint) {
        super.__constructor__(other)
        setTextSize(other.textSize)
        setTypeface(other.typeface)
    }

    private fun width(text: String) = roboto.deriveFont(getTextSize()).getStringBounds(text, fontContext).width.toFloat()

    @Implementation
    override fun measureText(text: String) = width(text)

    @Implementation
    override fun measureText(text: String, start: Int, end: Int) = width(text.substring(start, end))

    @Implementation
    override fun measureText(text: CharSequence, start: Int, end: Int) = width(text.substring(start, end))

    @Implementation
    override fun measureText(text: CharArray, index: Int, count: Int) = width(String(text, index, count))

    /** The longest start (or end) of [text] whose measured width stays within [maxWidth]. */
    @Implementation
    fun breakText(text: String, measureForwards: Boolean, maxWidth: Float, measuredWidth: FloatArray?): Int {
        fun width(count: Int) = width(if (measureForwards) text.take(count) else text.takeLast(count))
        var count = 0
        while (count < text.length && width(count + 1) <= maxWidth) count++
        measuredWidth?.set(0, width(count))
        return count
    }

    private companion object {
        val roboto: Font = ShadowMeasuringPaint::class.java.getResourceAsStream("/fonts/Roboto-Regular.ttf")!!
            .use { Font.createFont(Font.TRUETYPE_FONT, it) }
        val fontContext = FontRenderContext(null, true, true)
    }
}
