/*
 * Stores the whole estimate state as one JSON string in private shared preferences and rebuilds it
 * on read. save encodes the state, checks its byte size, and writes only if decode accepts that
 * same string, so anything stored will decode again on read. decode parses and then checks counts,
 * text lengths, numeric ranges, id format, uniqueness, references to existing projects and
 * per-project totals, returning null on any failure. read turns a missing key into an empty state.
 */
package store.tastyplay.estimate

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object EstimateStorage {
    private const val PREFS = "estimate_maker_state"
    private const val KEY = "json"

    /**
     * Returns an empty state when nothing has been stored and null when stored data exists but
     * cannot be used, so callers can tell a fresh start from a bad payload.
     */
    fun read(context: Context): EstimateState? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = preferences.getString(KEY, null)
        return when {
            // The contains check separates an absent key from a key that is present but yields no
            // string; only the absent key counts as a fresh start.
            raw == null && !preferences.contains(KEY) -> EstimateState()
            // A stored string that fails any validation rule also ends up as null here, through
            // decode.
            raw != null -> decode(raw)
            else -> null
        }
    }

    fun save(context: Context, state: EstimateState): Boolean {
        val raw = encode(state)
        // The limit is measured in UTF-8 bytes of the indented JSON, not in characters, so
        // non-ASCII text in titles or notes uses up more of it.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_BYTES)
            return false
        // Decoding the same string keeps invalid data out of storage, such as a blank title or a
        // line pointing at an unknown project; without this check, read could later return null
        // for a state that save had accepted.
        if (decode(raw) == null) return false
        // commit writes synchronously and returns whether the write succeeded, which becomes the
        // result of save.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, raw).commit()
    }

    /**
     * Field names match the ones decode reads, and enum kinds are written by name so
     * CostKind.valueOf can restore them.
     */
    fun encode(state: EstimateState): String {
        val projects = JSONArray()
        state.projects.forEach { project ->
            projects.put(
                JSONObject()
                    .put("id", project.id)
                    .put("title", project.title)
                    .put("note", project.note)
                    .put("createdDay", project.createdDay),
            )
        }
        val lines = JSONArray()
        state.lines.forEach { line ->
            lines.put(
                JSONObject()
                    .put("id", line.id)
                    .put("projectId", line.projectId)
                    .put("section", line.section)
                    .put("kind", line.kind.name)
                    .put("name", line.name)
                    .put("unit", line.unit)
                    .put("quantityMilli", line.quantityMilli)
                    .put("unitPriceCents", line.unitPriceCents),
            )
        }
        val budgets = JSONArray()
        state.budgets.forEach { budget ->
            budgets.put(
                JSONObject()
                    .put("projectId", budget.projectId)
                    .put("day", budget.day)
                    .put("workCents", budget.workCents)
                    .put("materialCents", budget.materialCents)
                    .put("positionCount", budget.positionCount),
            )
        }
        val expenses = JSONArray()
        state.expenses.forEach { expense ->
            expenses.put(
                JSONObject()
                    .put("id", expense.id)
                    .put("projectId", expense.projectId)
                    .put("day", expense.day)
                    .put("kind", expense.kind.name)
                    .put("section", expense.section)
                    .put("description", expense.description)
                    .put("amountCents", expense.amountCents),
            )
        }
        // decode rejects any schema other than 1; toString(2) indents the output, and that
        // whitespace counts toward MAX_BYTES.
        return JSONObject()
            .put("schema", 1)
            .put("projects", projects)
            .put("lines", lines)
            .put("budgets", budgets)
            .put("expenses", expenses)
            .toString(2)
    }

    // Returns null when the JSON cannot be parsed or fails any validation rule.
    fun decode(raw: String): EstimateState? {
        // runCatching turns every thrown error into null: failed require checks, missing keys or
        // wrong types from org.json, unknown enum names from valueOf, and overflow from addExact.
        return runCatching {
            // The size check runs first, so an oversized string is rejected before it is parsed.
            require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
            val root = JSONObject(raw)
            require(root.getInt("schema") == 1)
            val projectsJson = root.getJSONArray("projects")
            val linesJson = root.getJSONArray("lines")
            // budgets and expenses may be absent and then decode as empty lists, while projects
            // and lines must be present.
            val budgetsJson = if (root.has("budgets")) {
                root.getJSONArray("budgets")
            } else {
                JSONArray()
            }
            val expensesJson = if (root.has("expenses")) {
                root.getJSONArray("expenses")
            } else {
                JSONArray()
            }
            // Counts are capped before any element is converted.
            require(projectsJson.length() <= 100)
            require(linesJson.length() <= 2000)
            require(budgetsJson.length() <= 100)
            require(expensesJson.length() <= 2000)
            val projects = (0 until projectsJson.length()).map { index ->
                val value = projectsJson.getJSONObject(index)
                EstimateProject(
                    value.getString("id"),
                    value.getString("title"),
                    value.getString("note"),
                    value.getLong("createdDay"),
                )
            }
            val lines = (0 until linesJson.length()).map { index ->
                val value = linesJson.getJSONObject(index)
                EstimateLine(
                    value.getString("id"),
                    value.getString("projectId"),
                    value.getString("section"),
                    CostKind.valueOf(value.getString("kind")),
                    value.getString("name"),
                    value.getString("unit"),
                    value.getLong("quantityMilli"),
                    value.getLong("unitPriceCents"),
                )
            }
            val budgets = (0 until budgetsJson.length()).map { index ->
                val value = budgetsJson.getJSONObject(index)
                EstimateBudget(
                    value.getString("projectId"),
                    value.getLong("day"),
                    value.getLong("workCents"),
                    value.getLong("materialCents"),
                    value.getInt("positionCount"),
                )
            }
            val expenses = (0 until expensesJson.length()).map { index ->
                val value = expensesJson.getJSONObject(index)
                EstimateExpense(
                    value.getString("id"),
                    value.getString("projectId"),
                    value.getLong("day"),
                    CostKind.valueOf(value.getString("kind")),
                    value.getString("section"),
                    value.getString("description"),
                    value.getLong("amountCents"),
                )
            }
            // Comparing the set size with the list size finds duplicates: three projects with only
            // two distinct ids give a set of size 2, and the check fails.
            val projectIds = projects.map { project -> project.id }.toSet()
            require(projectIds.size == projects.size)
            projects.forEach { project ->
                require(isValidId(project.id) && project.title.isNotBlank())
                require(project.title.length <= 80)
                require(project.note.length <= 500)
                // The range is half-open, so the upper bound itself is rejected.
                require(project.createdDay in 0L until 47847L)
            }
            require(lines.map { line -> line.id }.distinct().size == lines.size)
            lines.forEach { line ->
                require(isValidId(line.id) && line.projectId in projectIds)
                require(line.section.isNotBlank())
                require(line.section.length <= 60)
                require(line.name.isNotBlank())
                require(line.name.length <= 100)
                require(line.unit.isNotBlank())
                require(line.unit.length <= 12)
                // Quantity must be positive, while a unit price of zero is allowed.
                require(line.quantityMilli in 1L..1000000000L)
                require(line.unitPriceCents in 0L..1000000000000L)
            }
            // Project totals are computed on a state that holds only projects and lines, after
            // every line has passed its own bounds.
            val stateWithoutBudgets = EstimateState(projects, lines)
            projects.forEach { project ->
                require(projectTotalCents(stateWithoutBudgets, project.id) <=
                    10000000000000000L)
            }
            // Budgets carry no id of their own, so uniqueness is by projectId, allowing at most
            // one budget per project.
            require(budgets.map { budget -> budget.projectId }.distinct().size ==
                budgets.size)
            budgets.forEach { budget ->
                require(budget.projectId in projectIds)
                require(budget.day in 0L until 47847L)
                require(budget.workCents in 0L..10000000000000000L)
                require(budget.materialCents in 0L..10000000000000000L)
                // Each part is at most 10^16, so the sum fits in a Long; the check caps the
                // combined value, so 6 * 10^15 work plus 5 * 10^15 material gives 1.1 * 10^16 and
                // is rejected.
                require(Math.addExact(budget.workCents, budget.materialCents) <=
                    10000000000000000L)
                // positionCount has the same upper bound of 2000 as the line list.
                require(budget.positionCount in 0..2000)
            }
            require(expenses.map { expense -> expense.id }.distinct().size ==
                expenses.size)
            expenses.forEach { expense ->
                require(isValidId(expense.id) && expense.projectId in projectIds)
                require(expense.day in 0L until 47847L)
                require(expense.section.isNotBlank())
                require(expense.section.length <= 60)
                require(expense.description.isNotBlank())
                require(expense.description.length <= 200)
                // An expense must be at least one cent; zero or negative amounts fail.
                require(expense.amountCents in
                    1L..1000000000000L)
            }
            // The full state is built only after every record has passed its checks; each
            // project's actualTotalCents is then held to the same 10^16 cap as the line totals
            // above.
            val state = EstimateState(projects, lines, budgets, expenses)
            projects.forEach { project ->
                require(actualTotalCents(state, project.id) <=
                    10000000000000000L)
            }
            state
        }.getOrNull()
    }

    /**
     * An id is valid when UUID.fromString parses it; the IllegalArgumentException it throws on
     * malformed input becomes false.
     */
    private fun isValidId(value: String): Boolean =
        runCatching { UUID.fromString(value) }.isSuccess
}
