/*
 * Builds the one estimate screen: a scrolling list of projects, the selected project's lines and
 * totals, and dialogs for creating, editing, deleting, restoring and budgeting. All data lives in
 * one EstimateState held in remembered Compose state. Every change goes through persist, which
 * writes to storage before the screen shows it, and a locked flag blocks writes when stored data
 * could not be read at start. Dialogs open when flags or pending values are set and close when
 * they are cleared, usually only after a successful write. File output goes through system
 * pickers, whose callbacks start coroutines that do the work off the main thread.
 */
package store.tastyplay.estimate

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared text colours: Dark for body text, Green for headings and money totals.
 */
internal val Dark = Color(0xFF1F3431)
internal val Green = Color(0xFF0B6257)

/**
 * Button labels are shared composables, and the tests find buttons by these exact texts and, where
 * several match, by their order on screen.
 */
@Composable
internal fun editButtonLabel() = Text("Изменить")

@Composable
internal fun copyButtonLabel() = Text("Копировать")

@Composable
internal fun deleteButtonLabel() = Text("Удалить")

/**
 * The one way data changes: saves [newState] first and shows it only when the save succeeded.
 * Locked saving (unreadable saved data) changes nothing.
 */
internal fun persist(
    context: Context,
    locked: MutableState<Boolean>,
    message: MutableState<String>,
    state: MutableState<EstimateState>,
    newState: EstimateState,
): Boolean {
    // Locked means the stored data could not be read at start, and writing now would overwrite it
    // with the in-memory fallback. So the write is refused before storage is touched.
    if (locked.value) {
        message.value = "Сохранение отключено: сохранённые данные не прочитаны."
        return false
    }
    // Callers close their dialog or clear their pending value only on true, so a failed write
    // leaves the dialog open with the user's input still in it.
    if (!EstimateStorage.save(context, newState)) {
        message.value = "Не удалось сохранить данные"
        return false
    }
    // State is assigned last, so derived lists and totals recompose from a value that is already
    // on disk.
    state.value = newState
    return true
}

/**
 * Reads storage once per activity creation, before composing, and a null result means the data was
 * unreadable. Screen state uses remember, so recreating the activity reads storage again and
 * resets the selection and any open dialogs.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val saved = EstimateStorage.read(this)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) { EstimateScreen(saved) }
            }
        }
    }
}

/**
 * Holds all screen state as remembered MutableStates and passes them down, so card and dialog code
 * affects the screen only by writing these holders.
 */
@Composable
private fun EstimateScreen(saved: EstimateState?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Unreadable storage still shows an empty estimate, but locked keeps that empty state from
    // being saved over the stored data.
    val state = remember { mutableStateOf(saved ?: EstimateState()) }
    val locked = remember { mutableStateOf(saved == null) }
    val message = remember {
        mutableStateOf(if (saved == null) "Сохранённые данные не прочитаны. Сохранение отключено, чтобы их не потерять." else "")
    }
    // The selection is an id, not a project, so the selected project is found again in current
    // state on each recomposition and becomes null once that project is deleted or restored away.
    val selectedId = remember { mutableStateOf<String?>(null) }
    val editingProject = remember { mutableStateOf<EstimateProject?>(null) }
    val showProjectDialog = remember { mutableStateOf(false) }
    val deletingProject = remember { mutableStateOf<EstimateProject?>(null) }
    // Id of the line being edited. Null means a new line, because looking up a null id among the
    // lines finds nothing.
    val editingLine = remember { mutableStateOf<String?>(null) }
    val showLineDialog = remember { mutableStateOf(false) }
    val deletingLine = remember { mutableStateOf<EstimateLine?>(null) }
    // A backup that has been read but not yet applied. While it is non-null, the restore
    // confirmation is shown.
    val importReady = remember { mutableStateOf<EstimateState?>(null) }
    var showBudget by remember { mutableStateOf(false) }
    // State and project captured when the budget PDF or CSV button is pressed. The picker result
    // arrives later, and the report is written from this capture rather than from whatever the
    // state holds by then.
    val budgetCapture = remember { mutableStateOf<Pair<EstimateState, EstimateProject>?>(null) }

    // Recomputed on every recomposition from current state. selected is looked up by id and is
    // null when nothing is picked or the project no longer exists.
    val projects = state.value.projects.sortedWith(ProjectsNewestFirst())
    val selected = state.value.projects.firstOrNull { it.id == selectedId.value }
    val lines = state.value.lines.filter { it.projectId == selected?.id }

    // A cancelled picker returns a null uri and nothing is written. Nothing is written either if
    // no project is selected when the result arrives.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null && selected != null) scope.launch { savePdfAndNotify(state, context, selected, uri, message) }
    }
    val backupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { saveEstimateBackup(context, uri, state, message) }
    }
    // restoreEstimate receives importReady. Setting it opens the confirmation below, and current
    // data is replaced only after that is confirmed.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { restoreEstimate(context, uri, importReady, message) }
    }
    // Reads the capture taken at button press. With no capture, or with a cancelled picker,
    // nothing is written.
    val budgetPdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val captured = budgetCapture.value
        if (uri != null && captured != null) scope.launch { saveBudgetPdf(context, captured, uri, message) }
    }
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val captured = budgetCapture.value
        if (uri != null && captured != null) scope.launch { saveExpenseCsv(context, captured, uri, message) }
    }

    // The header, project rows, and the selected project's header and line rows all sit in one
    // lazy list, so the whole screen scrolls together.
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text("Смета по делу", color = Green, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (message.value.isNotEmpty()) Text(message.value, color = Dark)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    editingProject.value = null
                    showProjectDialog.value = true
                }) { Text("Новый проект") }
                OutlinedButton(onClick = { backupLauncher.launch("smeta-backup.json") }) { Text("JSON") }
                OutlinedButton(onClick = { restoreLauncher.launch(arrayOf("application/json")) }) { Text("Восстановить") }
            }
            if (projects.isEmpty()) Text("Проектов пока нет.", color = Dark)
        }
        // Rows are keyed by project id, so a row keeps its identity when sorting moves it.
        items(
            projects.size,
            key = ProjectItemsKey({ it.id }, projects),
            contentType = ProjectItemsContentType(ProjectItemsDefaultContentType, projects),
        ) { index ->
            ProjectItemContent(
                projects, selectedId, state, context, editingProject, showProjectDialog, locked, message, deletingProject,
            )(this, index)
        }
        if (selected != null) {
            item {
                Text("Смета: ${selected.title}", color = Green, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Итого по смете: ${money(projectTotalCents(state.value, selected.id))}", color = Dark, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        editingLine.value = null
                        showLineDialog.value = true
                    }) { Text("Добавить позицию") }
                    OutlinedButton(onClick = { showBudget = true }) { Text("Бюджет и факт") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // safeFileName turns the title into the file name. The budget PDF and expense
                    // CSV below reuse it with suffixes.
                    OutlinedButton(onClick = { pdfLauncher.launch("${safeFileName(selected.title)}.pdf") }) { Text("Сохранить PDF") }
                    // The state is snapshotted at the click, then the PDF is written off the main
                    // thread and offered through the system chooser. Only a failure sets a
                    // message.
                    OutlinedButton(onClick = {
                        val snapshot = state.value
                        scope.launch {
                            // writeEstimateResult returns a Result, so a failure arrives as a
                            // value instead of an exception in this coroutine.
                            val result = withContext(Dispatchers.IO) { writeEstimateResult(context, snapshot, selected) }
                            result.onSuccess { file ->
                                val uri = FileProvider.getUriForFile(context, "store.tastyplay.estimate.files", file)
                                // The authority string must match the app's FileProvider
                                // declaration. The read-grant flag gives the receiving app
                                // temporary read access to that uri.
                                val send = Intent(Intent.ACTION_SEND)
                                    .setType("application/pdf")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                context.startActivity(Intent.createChooser(send, "Отправить смету"))
                            }
                            result.onFailure { message.value = "Не удалось подготовить PDF" }
                        }
                    }) { Text("Поделиться") }
                }
                if (lines.isEmpty()) Text("Позиции пока не добавлены.", color = Dark)
            }
            // Line rows are keyed by line id, so a line edited in place keeps its row.
            items(
                lines.size,
                key = LineItemsKey({ it.id }, lines),
                contentType = LineItemsContentType(LineItemsDefaultContentType, lines),
            ) { index ->
                LineItemContent(lines, editingLine, showLineDialog, deletingLine)(this, index)
            }
        }
    }

    // Saving drops any project with the same id and appends the saved one, so an edit replaces the
    // old entry and a new project is simply added. The position in the list does not matter
    // because the display sorts it.
    if (showProjectDialog.value) {
        ProjectDialog(
            project = editingProject.value,
            onDismiss = { showProjectDialog.value = false },
            onSave = { project ->
                val others = state.value.projects.filterNot { it.id == project.id }
                if (persist(context, locked, message, state, state.value.copy(projects = others + project))) {
                    showProjectDialog.value = false
                }
            },
        )
    }

    // Deleting a project removes its lines, budgets and expenses in the same write, so no records
    // are left pointing at a missing project. The selection is cleared only after the write
    // succeeds.
    deletingProject.value?.let { project ->
        ConfirmDialog(
            title = "Удалить проект?",
            text = "«${project.title}» будет удалён вместе со сметой, бюджетом и расходами.",
            onDismiss = { deletingProject.value = null },
            onConfirm = {
                val current = state.value
                val updated = EstimateState(
                    projects = current.projects.filterNot { it.id == project.id },
                    lines = current.lines.filterNot { it.projectId == project.id },
                    budgets = current.budgets.filterNot { it.projectId == project.id },
                    expenses = current.expenses.filterNot { it.projectId == project.id },
                )
                if (persist(context, locked, message, state, updated)) {
                    if (selectedId.value == project.id) selectedId.value = null
                    deletingProject.value = null
                }
            },
        )
    }

    // Opened only while a project is selected. Saving replaces a line with the same id in place,
    // keeping its position, or appends a new line.
    if (showLineDialog.value && selected != null) {
        LineDialog(
            line = state.value.lines.firstOrNull { it.id == editingLine.value },
            projectId = selected.id,
            onDismiss = { showLineDialog.value = false },
            onSave = { line ->
                val current = state.value.lines
                val updated = if (current.any { it.id == line.id }) current.map { if (it.id == line.id) line else it } else current + line
                if (persist(context, locked, message, state, state.value.copy(lines = updated))) showLineDialog.value = false
            },
        )
    }

    deletingLine.value?.let { line ->
        ConfirmDialog(
            title = "Удалить позицию?",
            text = "«${line.name}», ${money(lineTotalCents(line))}.",
            onDismiss = { deletingLine.value = null },
            onConfirm = {
                val updated = state.value.copy(lines = state.value.lines.filterNot { it.id == line.id })
                if (persist(context, locked, message, state, updated)) deletingLine.value = null
            },
        )
    }

    // importReady is cleared whether or not the write worked, so a refused restore needs the file
    // picked again. On success the selection is dropped, because its id may not exist in the
    // backup.
    importReady.value?.let { imported ->
        ConfirmDialog(
            title = "Восстановить копию?",
            text = "Текущие данные будут заменены: проектов в копии ${imported.projects.size}.",
            onDismiss = { importReady.value = null },
            onConfirm = {
                if (persist(context, locked, message, state, imported)) {
                    selectedId.value = null
                    message.value = "Данные восстановлены из копии"
                }
                importReady.value = null
            },
        )
    }

    // BudgetDialog changes data only through persist, which reports whether the write happened.
    // The PDF and CSV actions capture state and project before the picker opens.
    if (showBudget && selected != null) {
        BudgetDialog(
            state = state.value,
            project = selected,
            onChange = { persist(context, locked, message, state, it) },
            onDismiss = { showBudget = false },
            onPdf = {
                budgetCapture.value = state.value to selected
                budgetPdfLauncher.launch("${safeFileName(selected.title)}-plan.pdf")
            },
            onCsv = {
                budgetCapture.value = state.value to selected
                csvLauncher.launch("${safeFileName(selected.title)}-expenses.csv")
            },
        )
    }
}

/**
 * Confirming does not close the dialog. Each caller closes it by clearing its own pending value,
 * usually only after a successful write.
 */
@Composable
private fun ConfirmDialog(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Подтвердить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Title: not blank, at most 80 characters; note: at most 500. A new project gets a fresh id and today. */
@Composable
private fun ProjectDialog(project: EstimateProject?, onDismiss: () -> Unit, onSave: (EstimateProject) -> Unit) {
    // The fields are seeded once, when the dialog enters composition. Closing removes the dialog,
    // so each opening starts from the given project or from blanks.
    var title by remember { mutableStateOf(project?.title ?: "") }
    var note by remember { mutableStateOf(project?.note ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (project == null) "Новый проект" else "Изменить проект") },
        confirmButton = {
            TextButton(onClick = {
                if (title.isBlank() || title.trim().length > 80 || note.trim().length > 500) {
                    // Lengths are checked after trimming, so surrounding spaces don't count, and
                    // the trimmed text is what gets saved. A title made only of spaces is refused.
                    error = "Название: от 1 до 80 символов, заметка: до 500."
                } else {
                    // Editing keeps the id and creation day through copy. Only a new project gets
                    // a random UUID and todayEpochDay.
                    onSave(
                        project?.copy(title = title.trim(), note = note.trim())
                            ?: EstimateProject(UUID.randomUUID().toString(), title.trim(), note.trim(), todayEpochDay())
                    )
                }
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Название") }, singleLine = true)
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("Заметка") }, maxLines = 4)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Reads "12,5" or "12.5" with at most [scale] decimals as a whole number of 1/10^scale units, or
 * null when the text is no such number.
 */
private fun parseScaled(text: String, scale: Int): Long? = runCatching {
    // Comma and dot both mark decimals. Spaces around the number are dropped, but spaces inside it
    // make the text invalid.
    val clean = text.trim().replace(',', '.')
    // Allows up to 13 integer digits and up to scale decimals, with no sign or exponent, so
    // negative and scientific input is refused. require throws on a mismatch, and runCatching
    // turns that into null. Thirteen digits shifted three places stay far below Long.MAX_VALUE.
    require(Regex("[0-9]{1,13}(\\.[0-9]{1,$scale})?").matches(clean))
    // Example: "12,5" at scale 3 becomes 12.5, then 12500, and "1200,50" at scale 2 becomes
    // 120050. The regex has already capped the decimals, so no fraction remains for longValueExact
    // to reject.
    BigDecimal(clean).movePointRight(scale).longValueExact()
}.getOrNull()

/** Checked against the bounds that EstimateStorage.decode enforces for a line. */
@Composable
private fun LineDialog(line: EstimateLine?, projectId: String, onDismiss: () -> Unit, onSave: (EstimateLine) -> Unit) {
    var section by remember { mutableStateOf(line?.section ?: "") }
    var kind by remember { mutableStateOf(line?.kind ?: CostKind.WORK) }
    var name by remember { mutableStateOf(line?.name ?: "") }
    var unit by remember { mutableStateOf(line?.unit ?: "") }
    // Existing values are shown as plain decimals: quantityMilli 12500 as "12.500" and 30000 cents
    // as "300.00". parseScaled reads these back to the same numbers.
    var quantityText by remember { mutableStateOf(line?.let { BigDecimal.valueOf(it.quantityMilli, 3).toPlainString() } ?: "") }
    var priceText by remember { mutableStateOf(line?.let { BigDecimal.valueOf(it.unitPriceCents, 2).toPlainString() } ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (line == null) "Новая позиция" else "Изменить позицию") },
        confirmButton = {
            TextButton(onClick = {
                val quantityMilli = parseScaled(quantityText, 3)
                val priceCents = parseScaled(priceText, 2)
                if (section.trim().length !in 1..60 || name.trim().length !in 1..100 || unit.trim().length !in 1..12 ||
                    quantityMilli == null || quantityMilli !in 1..1_000_000_000L ||
                    priceCents == null || priceCents !in 0..1_000_000_000_000L
                ) {
                    // Quantity must be at least 1 milli-unit (0.001) and at most 1_000_000_000
                    // milli-units. Price may be zero and at most 1_000_000_000_000 cents. Text
                    // fields must be non-empty after trimming and within 60, 100 and 12
                    // characters.
                    error = "Проверьте раздел, название, единицу, количество (больше 0) и цену."
                } else {
                    // An edited line keeps its id, and every saved line takes the selected
                    // project's id.
                    onSave(
                        EstimateLine(
                            line?.id ?: UUID.randomUUID().toString(), projectId, section.trim(), kind,
                            name.trim(), unit.trim(), quantityMilli, priceCents,
                        )
                    )
                }
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CostKind.entries.forEach { entry ->
                        FilterChip(selected = kind == entry, onClick = { kind = entry }, label = { Text(entry.label) })
                    }
                }
                OutlinedTextField(value = section, onValueChange = { section = it }, label = { Text("Раздел") }, singleLine = true)
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Наименование") }, singleLine = true)
                OutlinedTextField(value = unit, onValueChange = { unit = it }, label = { Text("Ед. изм.") }, singleLine = true)
                // The decimal keyboard is only a hint, and parseScaled still rejects what it
                // cannot read.
                OutlinedTextField(
                    value = quantityText, onValueChange = { quantityText = it }, label = { Text("Количество") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                OutlinedTextField(
                    value = priceText, onValueChange = { priceText = it }, label = { Text("Цена за единицу, ₽") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
