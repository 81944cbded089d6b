/*
 * Drives MainActivity through Robolectric and Compose to check how projects are created, renamed,
 * copied, selected and deleted, and that each change is written to storage and survives a
 * relaunch. Each test launches the activity itself and then finds its composition through the
 * empty compose rule. Results are checked on screen and also by reading storage back with
 * EstimateStorage. The last test calls persist directly to show that a save lock or a refusal from
 * storage leaves both the in-memory state and the stored data unchanged.
 */
package store.tastyplay.estimate

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The qualifier gives every test a screen 1000dp tall, and the on-screen position checks in
 * savedProjectsOpenNewestFirst are made in that layout.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1000dp")
class ProjectsTest {
    /**
     * This rule starts no activity; it only attaches to the Compose content of whichever activity
     * the test launches with ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The double bang makes a test fail with a NullPointerException when the storage read returns
     * null instead of state.
     */
    private fun saved() = EstimateStorage.read(context)!!

    /**
     * Goes through the same dialog a user does, so the title passes the dialog's own checks before
     * anything is saved.
     */
    private fun createProject(title: String) {
        compose.onNodeWithText("Новый проект").performClick()
        compose.onNodeWithText("Название").performTextInput(title)
        compose.onNodeWithText("Сохранить").performClick()
    }

    @Test
    fun unreadableSavedDataLocksSaving() {
        // Writes unparsable text where this test expects the saved JSON to be; commit() writes
        // synchronously, so the activity launched next reads it.
        val prefs = context.getSharedPreferences("estimate_maker_state", Context.MODE_PRIVATE)
        prefs.edit().putString("json", "{broken").commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Сохранённые данные не прочитаны", substring = true).assertExists()
        // Tries a save while the lock is on; the message must say that saving is off.
        createProject("Кухня")
        compose.onNodeWithText("Сохранение отключено", substring = true).assertExists()
        // The broken text is still there, which proves the locked app never overwrote it.
        assertEquals("{broken", prefs.getString("json", null))
    }

    @Test
    fun createEditCopySelectAndDeleteProjects() {
        // use() closes this scenario, so the launch after the block starts a new activity that can
        // only show what was written to storage.
        ActivityScenario.launch(MainActivity::class.java).use {
            createProject("Кухня")
            assertEquals(listOf("Кухня"), saved().projects.map { it.title })

            compose.onNodeWithText("Изменить").performClick()
            compose.onNodeWithText("Название").performTextReplacement("Ванная")
            compose.onNodeWithText("Сохранить").performClick()
            compose.onNodeWithText("Копировать").performClick()
            // The copy keeps the original title with " — копия" appended and is added after the
            // original.
            assertEquals(listOf("Ванная", "Ванная — копия"), saved().projects.map { it.title })
            // Copying also selects the copy's estimate.
            compose.onNodeWithText("Смета: Ванная — копия").assertExists()

            // Several "Удалить" buttons are shown at once; the ancestor matcher picks the one
            // inside the node whose text contains "копия".
            compose.onNode(hasText("Удалить") and hasAnyAncestor(hasText("копия", substring = true))).performClick()
            compose.onNodeWithText("Подтвердить").performClick()
            compose.onNodeWithText("Ванная").performClick()
            compose.onNodeWithText("Смета: Ванная").assertExists()
        }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Ванная").assertExists()
        compose.onNodeWithText("Ванная — копия").assertDoesNotExist()
        assertEquals(1, saved().projects.size)
    }

    @Test
    fun savedProjectsOpenNewestFirst() {
        // Баня gets createdDay 200 and Гараж 100, and Баня is stored second, so Баня being shown
        // higher proves the list sorts newest first rather than following storage order.
        val older = EstimateProject("123e4567-e89b-12d3-a456-426614174000", "Гараж", "", 100)
        EstimateStorage.save(context, EstimateState(listOf(older, older.copy(id = "223e4567-e89b-12d3-a456-426614174000", title = "Баня", createdDay = 200))))
        ActivityScenario.launch(MainActivity::class.java)
        // A smaller top value means the node is drawn higher on the screen.
        val top = { title: String -> compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Баня") < top("Гараж"))
    }

    @Test
    fun projectDialogRefusesBlankAndLongTitles() {
        ActivityScenario.launch(MainActivity::class.java)
        // A title of only spaces is refused just like an empty one.
        createProject("   ")
        compose.onNodeWithText("Название: от 1 до 80 символов", substring = true).assertExists()
        // 81 characters is one more than the 80 the message allows.
        compose.onNodeWithText("Название").performTextReplacement("я".repeat(81))
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Название: от 1 до 80 символов", substring = true).assertExists()
        assertEquals(0, saved().projects.size)
    }

    @Test
    fun persistRefusesWhenLockedOrWhenStorageRefuses() {
        val state = mutableStateOf(EstimateState())
        val message = mutableStateOf("")
        val project = EstimateProject("not-a-uuid", "Дом", "", 1)
        val valid = EstimateState(listOf(project.copy(id = "123e4567-e89b-12d3-a456-426614174000")))
        // The state passed in has a valid UUID, yet the locked flag still makes persist return
        // false, so the lock is checked before storage is tried.
        assertFalse(persist(context, mutableStateOf(true), message, state, valid))
        assertEquals("Сохранение отключено: сохранённые данные не прочитаны.", message.value)
        // With the lock off, storage refuses a project whose id is not a UUID, and persist reports
        // the failure in the message.
        assertFalse(persist(context, mutableStateOf(false), message, state, EstimateState(listOf(project))))
        assertEquals("Не удалось сохранить данные", message.value)
        // Both refusals leave the state holder at its initial value and write nothing to storage.
        assertEquals(EstimateState(), state.value)
        assertEquals(EstimateState(), saved())
    }
}
