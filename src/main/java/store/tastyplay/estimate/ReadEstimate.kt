/*
 * Copies everything behind a content URI into memory with a size cap, decodes the bytes as UTF-8
 * and parses them through EstimateStorage.decode. Any exception along the way becomes a failed
 * Result.
 */
package store.tastyplay.estimate

import android.content.Context
import android.net.Uri

import java.io.ByteArrayOutputStream

internal fun readEstimate(context: Context, uri: Uri): Result<EstimateState> = runCatching {
    val bytes = ByteArrayOutputStream()
    checkNotNull(context.contentResolver.openInputStream(uri)) { "Не удалось открыть файл" }.use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Backups larger than 2 000 000 bytes are rejected.
            require(bytes.size() + read <= MAX_BYTES)
            bytes.write(buffer, 0, read)
        }
    }
    val text = bytes.toString(Charsets.UTF_8.name())
    // A null from decode throws here, so a successful Result always holds a non-null
    // EstimateState.
    checkNotNull(EstimateStorage.decode(text)) { "Неверный формат" }
}
