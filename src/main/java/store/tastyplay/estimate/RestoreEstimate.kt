/*
 * Reads a backup on the IO dispatcher and passes the outcome to Compose state. A decoded
 * EstimateState goes to importReady, and a failure only sets message.
 */
package store.tastyplay.estimate

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreEstimate(
    context: Context,
    uri: Uri,
    importReady: MutableState<EstimateState?>,
    message: MutableState<String>
) {
    val imported = withContext(Dispatchers.IO) { readEstimate(context, uri) }
    imported.onSuccess { importReady.value = it }
    // The fixed failure text ignores the exception's own message, and importReady keeps its
    // previous value.
    imported.onFailure { message.value = "Копия не прочитана. Текущие данные не менялись." }
}
