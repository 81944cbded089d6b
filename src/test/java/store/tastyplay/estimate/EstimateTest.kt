/*
 * Exercises the estimate screen end to end: adding, editing and deleting lines with running
 * totals, refusing bad input, saving and sharing the PDF, and a JSON backup round trip. Every test
 * starts on seeded data whose single project, Кухня, holds a line worth 300000 cents. Each test
 * checks both what the screen shows and what was stored.
 */
package store.tastyplay.estimate

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class EstimateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val screen = Screen(compose)

    /**
     * Fills every field with a price of 300, which is 30000 cents. With quantity "12,5" (12500
     * milli-units), the test expects a line total of 375000 cents.
     */
    private fun fillLine(quantity: String) {
        compose.onNodeWithText("Раздел").performTextInput("Стены")
        compose.onNodeWithText("Наименование").performTextInput("Покраска")
        compose.onNodeWithText("Ед. изм.").performTextInput("м²")
        compose.onNodeWithText("Количество").performTextInput(quantity)
        compose.onNodeWithText("Цена за единицу, ₽").performTextInput("300")
        compose.onNodeWithText("Сохранить").performClick()
    }

    @Test
    fun linesAreAddedEditedAndDeletedWithTotals() {
        screen.start()
        compose.onNodeWithText("Добавить позицию").performClick()
        fillLine("12,5")
        // The estimate total adds the seeded line's 300000 cents.
        compose.onNodeWithText(money(375000)).assertExists()
        compose.onNodeWithText("Итого по смете: ${money(375000 + 300000)}").assertExists()
        assertEquals(12500L, screen.saved().lines.single { it.name == "Покраска" }.quantityMilli)

        // Index 2 is the new line's edit button, after the project card and the seeded line.
        // Quantity 1 gives 30000 cents.
        compose.onAllNodesWithText("Изменить")[2].performClick()
        compose.onNodeWithText("Количество").performTextReplacement("1")
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Итого по смете: ${money(30000 + 300000)}").assertExists()

        // Index 1 deletes the seeded line, leaving only Покраска.
        compose.onAllNodesWithText("Удалить")[1].performClick()
        compose.onNodeWithText("Подтвердить").performClick()
        compose.onNodeWithText("Итого по смете: ${money(30000)}").assertExists()
        assertEquals(listOf("Покраска"), screen.saved().lines.map { it.name })
    }

    @Test
    fun lineDialogRefusesQuantityOfZero() {
        screen.start()
        compose.onNodeWithText("Добавить позицию").performClick()
        fillLine("0")
        compose.onNodeWithText("Проверьте раздел", substring = true).assertExists()
        assertEquals(seeded, screen.saved())
    }

    @Test
    fun estimatePdfIsSavedToThePickedFile() {
        screen.start()
        val output = screen.saveThroughPicker("Сохранить PDF")
        screen.waitForText("PDF сохранён")
        // Non-breaking spaces become plain spaces in both the extracted text and the expected
        // total, so the match does not depend on which space the PDF keeps.
        val text = Loader.loadPDF(output.toByteArray()).use { PDFTextStripper().getText(it) }.replace('\u00A0', ' ')
        assertTrue(text, text.contains("Смета: Кухня"))
        assertTrue(text, text.contains("Плитка"))
        assertTrue(text, text.contains("Итого: ${money(300000)}".replace('\u00A0', ' ')))
    }

    @Test
    fun estimatePdfIsSharedThroughTheFileProvider() {
        screen.start()
        compose.onNodeWithText("Поделиться").performClick()
        var chooser: Intent? = null
        // Sharing runs in a coroutine, so the test polls the started activities until the chooser
        // intent appears.
        compose.waitUntil(10_000) {
            chooser = chooser ?: screen.onActivity { shadowOf(it).nextStartedActivity }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("store.tastyplay.estimate.files", uri.authority)
        // The PDF is written under shared/ in the cache directory, with a name made from the
        // title.
        assertEquals(listOf("shared", "кухня.pdf"), uri.pathSegments)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val pdf = java.io.File(screen.context.cacheDir, "shared/кухня.pdf").readBytes()
        assertEquals("%PDF", String(pdf, 0, 4))
    }

    @Test
    fun backupRestoredAfterAChangeBringsTheDataBack() {
        screen.start()
        val backup = screen.saveThroughPicker("JSON")
        screen.waitForText("JSON-копия сохранена")

        // Index 0 is the project's delete button. Removing the only project empties the whole
        // store.
        compose.onAllNodesWithText("Удалить")[0].performClick()
        compose.onNodeWithText("Подтвердить").performClick()
        assertEquals(EstimateState(), screen.saved())

        // The backup bytes are fed back through the open picker. The restore asks for confirmation
        // first, then stores exactly the seeded state.
        screen.openThroughPicker("Восстановить", ByteArrayInputStream(backup.toByteArray()))
        screen.waitForText("Восстановить копию?")
        compose.onNodeWithText("Подтвердить").performClick()
        assertEquals(seeded, screen.saved())
        compose.onNodeWithText("Кухня").assertExists()
    }

    @Test
    fun badBackupFileChangesNothing() {
        screen.start()
        // An unsupported schema is refused before any confirmation, and storage keeps the seeded
        // state.
        screen.openThroughPicker("Восстановить", ByteArrayInputStream("{\"schema\": 2}".toByteArray()))
        screen.waitForText("Копия не прочитана. Текущие данные не менялись.")
        compose.onNodeWithText("Восстановить копию?").assertDoesNotExist()
        assertEquals(seeded, screen.saved())
    }
}
