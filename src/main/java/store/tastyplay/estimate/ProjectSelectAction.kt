/*
 * A plain () -> Unit click handler that selects a project by writing its id into selectedId.
 */
package store.tastyplay.estimate

import androidx.compose.runtime.MutableState

internal class ProjectSelectAction(
    private val project: EstimateProject,
    private val selectedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = project.id
    }
}
