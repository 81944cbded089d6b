/*
 * Writes the estimate state as JSON to the chosen Uri on the IO dispatcher, then sets message to a
 * success text or a failure text.
 */
package store.tastyplay.estimate

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEstimateBackup(
    context: Context,
    uri: Uri,
    state: MutableState<EstimateState>,
    message: MutableState<String>
) {
    // writeEstimateJson returns a Result instead of throwing, so a failed write sets the failure
    // text here.
    val result = withContext(Dispatchers.IO) { writeEstimateJson(context, uri, state) }
    message.value = if (result.isSuccess) "JSON-копия сохранена" else "Не удалось сохранить копию"
}
