package app.conductor

/**
 * Examples: 999 gives 999ms, 1500 gives 1.5s, 125000 gives 2m 5s.
 */
fun formatDuration(ms: Long): String = when {
    ms < 1000 -> "${ms}ms"
    ms < 60_000 -> "%.1fs".format(ms / 1000.0)
    else -> "${ms / 60_000}m ${(ms % 60_000) / 1000}s"
}
