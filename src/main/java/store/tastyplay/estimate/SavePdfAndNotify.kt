/*
 * Writes one project's estimate PDF to a uri the user picked, on the IO dispatcher, and reports
 * the outcome through the shared message text shown under the screen title. It runs in the
 * screen's remembered coroutine scope, launched from the picker callback.
 */
package store.tastyplay.estimate

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePdfAndNotify(
    state: MutableState<EstimateState>,
    context: Context,
    project: EstimateProject,
    uri: Uri,
    message: MutableState<String>,
) {
    // Read once before switching threads; the PDF uses this snapshot even if the state changes
    // meanwhile.
    val currentState = state.value
    val result = withContext(Dispatchers.IO) {
        // Any exception becomes a failed result and shows the error message.
        runCatching { EstimatePdf.writeToUri(context, currentState, project, uri) }
    }
    message.value =
        if (result.isSuccess) "PDF сохранён" else "Не удалось сохранить PDF"
}
