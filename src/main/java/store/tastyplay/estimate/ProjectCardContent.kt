/*
 * Renders one estimate project as a card showing its title, an optional note, a line count with
 * the money total, and three actions: edit, copy and delete. All data comes from the constructor:
 * the project plus MutableState holders shared with the caller, so clicks talk to the rest of the
 * screen only by writing those states. Edit and delete only set state. Copy builds a new project
 * with its lines, passes the enlarged state to persist, and selects the copy when that succeeds.
 * Content is an extension on ColumnScope, so it can only be called from inside a Column.
 */
package store.tastyplay.estimate

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.UUID

/**
 * Holds no state of its own; locked and message are only forwarded to persist, while the other
 * holders are written directly by the buttons.
 */
internal class ProjectCardContent(
    private val project: EstimateProject,
    private val state: MutableState<EstimateState>,
    private val context: Context,
    private val editingProject: MutableState<EstimateProject?>,
    private val showProjectDialog: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val selectedId: MutableState<String?>,
    private val deletingProject: MutableState<EstimateProject?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            Text(project.title, color = Dark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A blank or whitespace-only note hides the line entirely; a long note is cut to two
            // lines.
            if (project.note.isNotBlank()) Text(project.note, color = Dark, maxLines = 2)
            Spacer(Modifier.height(6.dp))
            // Counts lines by matching projectId and reads state.value on every recomposition, so
            // the figure follows any change to the line list; with 3 matching lines the label
            // reads "3 позиций · " followed by the formatted total.
            val count = state.value.lines.count { estimateLine -> estimateLine.projectId == project.id }
            Text(
                "$count позиций · ${money(projectTotalCents(state.value, project.id))}",
                color = Green,
            )
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Stores the project before raising showProjectDialog, so the dialog flag never
                // goes up without a project to edit.
                TextButton(
                    onClick = {
                        editingProject.value = project
                        showProjectDialog.value = true
                    },
                ) {
                    editButtonLabel()
                }
                // The suffix is added before take(80), so the copy's title, suffix included, never
                // exceeds 80 characters. The new state is built from state.value and handed to
                // persist, and selection moves to the copy only when persist returns true.
                TextButton(
                    onClick = {
                        // Duplicate the project and all of its lines under fresh ids
                        val copyId = UUID.randomUUID().toString()
                        val copy = project.copy(
                            id = copyId,
                            title = "${project.title} — копия".take(80),
                            createdDay = todayEpochDay(),
                        )
                        val sourceLines = state.value.lines.filter { estimateLine -> estimateLine.projectId == project.id }
                        val copiedLines = sourceLines.map { estimateLine ->
                            estimateLine.copy(id = UUID.randomUUID().toString(), projectId = copyId)
                        }
                        val success = persist(
                            context,
                            locked,
                            message,
                            state,
                            state.value.copy(
                                projects = state.value.projects + copy,
                                lines = state.value.lines + copiedLines,
                            ),
                        )
                        if (success) selectedId.value = copyId
                    },
                ) {
                    copyButtonLabel()
                }
                // Only records which project is pending deletion; this click removes nothing from
                // state by itself.
                TextButton(
                    onClick = {
                        deletingProject.value = project
                    },
                ) {
                    deleteButtonLabel()
                }
            }
        }
    }
}
