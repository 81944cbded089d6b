/*
 * Encodes the current state with EstimateStorage and writes it to the Uri as UTF-8 bytes, with any
 * failure caught by runCatching.
 */
package store.tastyplay.estimate

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun writeEstimateJson(
    context: Context,
    uri: Uri,
    state: MutableState<EstimateState>
) = runCatching {
    // A null stream becomes an exception, so it also ends up as a failed Result.
    val stream = context.contentResolver.openOutputStream(uri) ?: error("Не удалось открыть файл")
    stream.use { it.write(EstimateStorage.encode(state.value).toByteArray(Charsets.UTF_8)) }
}
