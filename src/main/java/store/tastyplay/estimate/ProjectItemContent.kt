/*
 * Renders the project at a list index as a clickable white card whose body is drawn by
 * ProjectCardContent. Clicking runs a ProjectSelectAction built from that project and selectedId.
 * Every MutableState passed in goes on to ProjectCardContent unchanged, so changes it makes show
 * up wherever those states are read.
 */
package store.tastyplay.estimate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import android.content.Context

internal class ProjectItemContent(
    private val items: List<EstimateProject>,
    private val selectedId: MutableState<String?>,
    private val state: MutableState<EstimateState>,
    private val context: Context,
    private val editingProject: MutableState<EstimateProject?>,
    private val showProjectDialog: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val deletingProject: MutableState<EstimateProject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val project = items[index]
        // Remembered with project as the key, so the click handler is rebuilt only when a
        // different project lands at this index.
        val selectProject = remember(project) { ProjectSelectAction(project, selectedId) }
        Card(onClick = selectProject, colors = CardDefaults.cardColors(Color.White)) {
            with(ProjectCardContent(project, state, context, editingProject, showProjectDialog, locked, message, selectedId, deletingProject)) { Content() }
        }
    }
}
