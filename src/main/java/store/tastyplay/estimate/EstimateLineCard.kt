/*
 * Renders one estimate line as a card showing its name, section and kind, quantity times unit
 * price, and the line total in green. The buttons change no data themselves. They set state that
 * the screen owns, and the screen then opens the line dialog or the delete confirmation.
 */
package store.tastyplay.estimate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Card body for one estimate line; the buttons only mark the line for editing or deletion.
 */
@Composable
internal fun EstimateLineCard(
    line: EstimateLine,
    editingLine: MutableState<String?>,
    showLineDialog: MutableState<Boolean>,
    deletingLine: MutableState<EstimateLine?>,
) {
    Column(Modifier.padding(16.dp)) {
        Text(line.name, color = Dark, fontWeight = FontWeight.Bold)
        Text("${line.section} · ${line.kind.label}", color = Dark)
        Text("${quantity(line.quantityMilli)} ${line.unit} × ${money(line.unitPriceCents)}", color = Dark)
        Text(money(lineTotalCents(line)), color = Green, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Edit stores only the id. When the dialog opens, the screen looks the line up again
            // in current state, and a null id there means a new line.
            TextButton(
                onClick = {
                    editingLine.value = line.id
                    showLineDialog.value = true
                },
            ) {
                editButtonLabel()
            }
            TextButton(onClick = { deletingLine.value = line }) {
                deleteButtonLabel()
            }
        }
    }
}
