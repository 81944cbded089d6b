/*
 * Shared fixtures: one project with a single line that points to it through project.id, plus a
 * Screen helper that seeds storage with them and drives MainActivity. start() must run first,
 * because it creates the scenario that onActivity and the picker helpers use. Each picker helper
 * registers a stream under a content URI with Robolectric's shadow content resolver, clicks a
 * button that starts an activity for a result, and then answers that request with RESULT_OK and
 * the URI, so the app reads or writes the registered stream.
 */
package store.tastyplay.estimate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.robolectric.Shadows.shadowOf

internal val project = EstimateProject("123e4567-e89b-12d3-a456-426614174000", "Кухня", "", 20000)
internal val line = EstimateLine("223e4567-e89b-12d3-a456-426614174000", project.id, "Пол", CostKind.MATERIAL, "Плитка", "м²", 2000, 150000)
internal val seeded = EstimateState(listOf(project), listOf(line))

/** Drives MainActivity as its user does, started on [seeded] saved data with the project selected. */
internal class Screen(private val compose: ComposeTestRule) {
    val context: Context = ApplicationProvider.getApplicationContext()
    // Set only by start(); onActivity or pick called before start() throws
    // UninitializedPropertyAccessException.
    private lateinit var scenario: ActivityScenario<MainActivity>

    fun saved() = EstimateStorage.read(context)!!

    fun start() {
        EstimateStorage.save(context, seeded)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Clicking the project title selects it, so each test begins with its estimate open.
        compose.onNodeWithText(project.title).performClick()
    }

    fun <T> onActivity(action: (MainActivity) -> T): T {
        var result: T? = null
        // onActivity runs the action synchronously on the main thread, so result has been set by
        // the time the method returns.
        scenario.onActivity { result = action(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    // Fails with a Compose timeout when no node shows the text within 10 seconds.
    fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks [button], then answers the file picker it opens as the user picking a new file; returns what is written. */
    fun saveThroughPicker(button: String): ByteArrayOutputStream {
        val output = ByteArrayOutputStream()
        // Building the URI from the button text keeps the URIs of different buttons apart.
        val uri = Uri.parse("content://picked/save/$button")
        // The stream is registered before the click so that the app finds it as soon as it opens
        // the URI.
        shadowOf(context.contentResolver).registerOutputStream(uri, output)
        compose.onNodeWithText(button).performClick()
        pick(uri)
        return output
    }

    /** Clicks [button], then answers the file picker it opens as the user picking a file that holds [input]. */
    fun openThroughPicker(button: String, input: InputStream) {
        val uri = Uri.parse("content://picked/open/$button")
        shadowOf(context.contentResolver).registerInputStream(uri, input)
        compose.onNodeWithText(button).performClick()
        pick(uri)
    }

    private fun pick(uri: Uri) = onActivity { activity ->
        val shadow = shadowOf(activity)
        // nextStartedActivityForResult takes the latest request and its request code, so the
        // result reaches the launcher that opened the picker; if the click started nothing, this
        // is null and the call throws.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
