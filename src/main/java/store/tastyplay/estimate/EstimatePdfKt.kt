@file:JvmName("EstimatePdfKt")

package store.tastyplay.estimate

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/**
 * A4 in PDF points (1/72 inch).
 */
internal const val PAGE_WIDTH = 595

internal const val PAGE_HEIGHT = 842

internal const val LEFT = 38f

internal const val RIGHT = 557f

internal const val BOTTOM = 785f

/**
 * For example, 123456 cents gives "1 234,56 ₽", with the locale's grouping space.
 */
fun money(cents: Long): String =
    NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(BigDecimal.valueOf(cents, 2)) + " ₽"

/**
 * For example, 1500 gives "1,5" and 2000 gives "2".
 */
fun quantity(milli: Long): String =
    BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Lowercasing comes first, so the pattern lists only lowercase letters. Other runs become "-", and
 * the result is capped at 50 characters.
 */
fun safeFileName(title: String): String {
    val slug = title.lowercase(Locale.forLanguageTag("ru-RU"))
        .replace(Regex("[^a-zа-яё0-9_-]+"), "-")
        .trim('-')
        .take(50)
    return slug.ifBlank { "smeta" }
}
