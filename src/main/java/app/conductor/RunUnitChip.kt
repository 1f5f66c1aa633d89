package app.conductor

/**
 * One chip in the dialog's row of units of this run: a sibling report in the same run folder.
 *
 * @param durationMs the unit's duration, or null if unknown.
 * @see ReportScanner
 */
data class RunUnitChip(val name: String, val state: RunState, val durationMs: Long?)
