/*
 * Writes the captured state and project to the URI as a PDF, only while the PRO purchase reports
 * active.
 */
package store.tastyplay.estimate

import android.content.Context
import android.net.Uri

internal fun writeBudgetPdf(
    context: Context,
    captured: Pair<EstimateState, EstimateProject>,
    uri: Uri
): Result<Unit> = runCatching {
    // The require throws with this text, which becomes the failed Result.
    require(ProPurchase(context).active()) { "Подтвердите доступ PRO перед сохранением" }
    BudgetReports.pdfToUri(context, captured.first, captured.second, uri)
}
