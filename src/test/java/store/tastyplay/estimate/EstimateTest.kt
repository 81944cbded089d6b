package store.tastyplay.estimate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val project = EstimateProject("123e4567-e89b-12d3-a456-426614174000", "Кухня", "", 20000)
    private val line = EstimateLine("223e4567-e89b-12d3-a456-426614174000", project.id, "Пол", CostKind.MATERIAL, "Плитка", "м²", 2000, 150000)
    private val seeded = EstimateState(listOf(project), listOf(line))

    private fun saved() = EstimateStorage.read(context)!!

    private fun launchSelected(): ActivityScenario<MainActivity> {
        EstimateStorage.save(context, seeded)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Кухня").performClick()
        return scenario
    }

    /** Answers the file picker that the last click opened, as the user picking [uri]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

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
        launchSelected()
        compose.onNodeWithText("Добавить позицию").performClick()
        fillLine("12,5")
        compose.onNodeWithText(money(375000)).assertExists()
        compose.onNodeWithText("Итого по смете: ${money(375000 + 300000)}").assertExists()
        assertEquals(12500L, saved().lines.single { it.name == "Покраска" }.quantityMilli)

        compose.onAllNodesWithText("Изменить")[2].performClick()
        compose.onNodeWithText("Количество").performTextReplacement("1")
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Итого по смете: ${money(30000 + 300000)}").assertExists()

        compose.onAllNodesWithText("Удалить")[1].performClick()
        compose.onNodeWithText("Подтвердить").performClick()
        compose.onNodeWithText("Итого по смете: ${money(30000)}").assertExists()
        assertEquals(listOf("Покраска"), saved().lines.map { it.name })
    }

    @Test
    fun lineDialogRefusesQuantityOfZero() {
        launchSelected()
        compose.onNodeWithText("Добавить позицию").performClick()
        fillLine("0")
        compose.onNodeWithText("Проверьте раздел", substring = true).assertExists()
        assertEquals(seeded, saved())
    }

    @Test
    fun estimatePdfIsSavedToThePickedFile() {
        val scenario = launchSelected()
        val output = ByteArrayOutputStream()
        val uri = Uri.parse("content://picked/kitchen.pdf")
        shadowOf(context.contentResolver).registerOutputStream(uri, output)
        compose.onNodeWithText("Сохранить PDF").performClick()
        pick(scenario, uri)
        waitForText("PDF сохранён")
        val text = Loader.loadPDF(output.toByteArray()).use { PDFTextStripper().getText(it) }.replace('\u00A0', ' ')
        assertTrue(text, text.contains("Смета: Кухня"))
        assertTrue(text, text.contains("Плитка"))
        assertTrue(text, text.contains("Итого: ${money(300000)}".replace('\u00A0', ' ')))
    }

    @Test
    fun estimatePdfIsSharedThroughTheFileProvider() {
        val scenario = launchSelected()
        compose.onNodeWithText("Поделиться").performClick()
        var chooser: Intent? = null
        compose.waitUntil(10_000) {
            scenario.onActivity { chooser = chooser ?: shadowOf(it).nextStartedActivity }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("store.tastyplay.estimate.files", uri.authority)
        assertEquals(listOf("shared", "кухня.pdf"), uri.pathSegments)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val pdf = java.io.File(context.cacheDir, "shared/кухня.pdf").readBytes()
        assertEquals("%PDF", String(pdf, 0, 4))
    }

    @Test
    fun backupRestoredAfterAChangeBringsTheDataBack() {
        val scenario = launchSelected()
        val backup = ByteArrayOutputStream()
        val saveUri = Uri.parse("content://picked/backup.json")
        shadowOf(context.contentResolver).registerOutputStream(saveUri, backup)
        compose.onNodeWithText("JSON").performClick()
        pick(scenario, saveUri)
        waitForText("JSON-копия сохранена")

        compose.onAllNodesWithText("Удалить")[0].performClick()
        compose.onNodeWithText("Подтвердить").performClick()
        assertEquals(EstimateState(), saved())

        val openUri = Uri.parse("content://picked/open.json")
        shadowOf(context.contentResolver).registerInputStream(openUri, ByteArrayInputStream(backup.toByteArray()))
        compose.onNodeWithText("Восстановить").performClick()
        pick(scenario, openUri)
        waitForText("Восстановить копию?")
        compose.onNodeWithText("Подтвердить").performClick()
        assertEquals(seeded, saved())
        compose.onNodeWithText("Кухня").assertExists()
    }

    @Test
    fun badBackupFileChangesNothing() {
        val scenario = launchSelected()
        val uri = Uri.parse("content://picked/bad.json")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream("{\"schema\": 2}".toByteArray()))
        compose.onNodeWithText("Восстановить").performClick()
        pick(scenario, uri)
        waitForText("Копия не прочитана. Текущие данные не менялись.")
        compose.onNodeWithText("Восстановить копию?").assertDoesNotExist()
        assertEquals(seeded, saved())
    }
}
