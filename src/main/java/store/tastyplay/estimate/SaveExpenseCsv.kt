/*
 * Writes the expense CSV on the IO dispatcher, then reports success or failure through the Compose
 * message state.
 */
package store.tastyplay.estimate

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveExpenseCsv(
    context: Context,
    captured: Pair<EstimateState, EstimateProject>,
    uri: Uri,
    message: MutableState<String>
) {
    val saved = withContext(Dispatchers.IO) { writeExpenseCsv(context, captured, uri) }
    // A failure shows the exception's own message, for example the PRO-access text from
    // writeExpenseCsv. The generic text is used only when that message is null.
    message.value = if (saved.isSuccess) "CSV всех расходов объекта сохранён" else saved.exceptionOrNull()?.message ?: "Не удалось сохранить CSV"
}
