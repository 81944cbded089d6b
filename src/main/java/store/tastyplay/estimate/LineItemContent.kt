/*
 * Renders the estimate line at a list index as a white card. EstimateLineCard receives the shared
 * editing, dialog and deletion states, so every card works on the same screen-level state.
 */
package store.tastyplay.estimate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class LineItemContent(
    private val items: List<EstimateLine>,
    private val editingLine: MutableState<String?>,
    private val showLineDialog: MutableState<Boolean>,
    private val deletingLine: MutableState<EstimateLine?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if the index is outside items, so the lazy list's item count must come from
        // this same list.
        val line = items[index]
        Card(colors = CardDefaults.cardColors(Color.White)) {
            EstimateLineCard(line, editingLine, showLineDialog, deletingLine)
        }
    }
}
