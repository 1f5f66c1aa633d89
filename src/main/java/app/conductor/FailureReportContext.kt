package app.conductor

/**
 * Optional source-aware context for failure reports.
 *
 * Callers that have app context can supply a [FailureReportContext] to resolve
 * unit names/sources and list the run's participating units plus a Re-run action.
 */
data class FailureReportContext(
    val unitName: (String) -> String? = { null },
    val unitSource: (String) -> String? = { null },
    /** Units that participated in the reported run; null when run context is absent. */
    val units: List<RunUnitChip>? = null,
    val onRerun: (() -> Unit)? = null,
    val onOpenUnit: ((String) -> Unit)? = null,
    /** Whether a unit card exists for this id. */
    val canOpenUnit: (String) -> Boolean = { true },
)
