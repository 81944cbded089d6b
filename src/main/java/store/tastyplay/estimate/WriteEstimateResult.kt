/*
 * Writes the selected project's estimate PDF to cache, returning any thrown exception as a failed
 * Result.
 */
package store.tastyplay.estimate

import android.content.Context

import java.io.File

internal suspend fun writeEstimateResult(
    context: Context,
    snapshot: EstimateState,
    selected: EstimateProject,
): Result<File> = runCatching { EstimatePdf.writeToCache(context, snapshot, selected) }
