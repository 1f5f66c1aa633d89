package app.conductor

import java.util.Locale

/**
 * Examples: 999 gives 999ms, 1500 gives 1.5s, 125000 gives 2m 5s.
 */
fun formatDuration(ms: Long): String = when {
    ms < 1000 -> "${ms}ms"
    ms < 60_000 -> "%.1fs".format(Locale.ROOT, ms / 1000.0)
    else -> "${ms / 60_000}m ${(ms % 60_000) / 1000}s"
}

/**
 * Humanizes run timing for the failure report. Uses [Locale.ROOT] so the decimal separator does not
 * depend on the device locale.
 */
object DurationFormatter {
    // Under a minute: "x.y s"; otherwise "m m s s". Negative input counts as zero.
    fun formatDuration(ms: Long): String {
        val clamped = ms.coerceAtLeast(0L)
        return if (clamped < 60_000L) {
            // For example, 28_400 gives "28.4 s". Rounding to one decimal turns 59_960 into "60.0
            // s".
            String.format(Locale.ROOT, "%.1f s", clamped / 1000.0)
        } else {
            "${clamped / 60_000L} m ${(clamped % 60_000L) / 1000} s"
        }
    }

    /** "+"-prefixed variant for the report's step list ("+28.4 s"). */
    fun formatSignedDuration(ms: Long): String = "+${formatDuration(ms)}"

    /** "12 min ago" / "3 h ago" / "2 d ago" from an explicit clock pair. */
    fun formatAgo(
        nowMs: Long,
        thenMs: Long,
    ): String {
        // A thenMs later than nowMs counts as zero, giving "just now". Units truncate, so 90
        // minutes shows "1 h ago" and 47 hours shows "1 d ago".
        val minutes = (nowMs - thenMs).coerceAtLeast(0L) / 60_000L
        return when {
            minutes < 1L -> "just now"
            minutes < 60L -> "$minutes min ago"
            minutes < 24 * 60L -> "${minutes / 60L} h ago"
            else -> "${minutes / (24 * 60L)} d ago"
        }
    }
}
