package app.conductor

/**
 * The flow registry is checked first, then pipeline translations, then chain translations. The
 * first match wins.
 */
fun ConductorState.reportUnitName(unit: String): String? =
    findFlow(unit)?.name
        ?: pipelines.firstNotNullOfOrNull { it.translations[unit]?.name }
        ?: chains.firstNotNullOfOrNull { it.translations[unit]?.name }

fun ConductorState.reportUnitSource(unit: String): String? =
    findFlow(unit)?.source
        ?: pipelines.firstNotNullOfOrNull { it.translations[unit]?.source }
        ?: chains.firstNotNullOfOrNull { it.translations[unit]?.source }

/**
 * Builds a [FailureReportContext] whose unit names and sources are resolved against [state].
 * [unitSummaries], [onRerun] and [onOpenUnit] may be omitted; [canOpenUnit] allows every unit by default.
 */
fun newReport(state: ConductorState, unitSummaries: List<RunUnitChip>? = null,
              onRerun: (() -> Unit)? = null, onOpenUnit: ((String) -> Unit)? = null,
              canOpenUnit: (String) -> Boolean = { true }): FailureReportContext =
    FailureReportContext(
        unitName = state::reportUnitName,
        unitSource = state::reportUnitSource,
        units = unitSummaries,
        onRerun = onRerun,
        onOpenUnit = onOpenUnit,
        canOpenUnit = canOpenUnit,
    )

/**
 * Per-member summaries of a pipeline run, or null when the pipeline is unknown.
 * A member without a status counts as idle; only positive durations are kept.
 */
fun buildSummaries(state: ConductorState, pipelineKey: String): List<RunUnitChip>? {
    val pipeline = state.findPipeline(pipelineKey) ?: return null
    return pipeline.stepRefs.mapIndexed { i, name ->
        val status = state.findStepStatus(pipelineKey, i, name)
        // An unresolved name falls back to the raw member name, and a zero or negative duration
        // becomes null.
        RunUnitChip(state.reportUnitName(name) ?: name, status?.state ?: RunState.Idle, status?.durationMs?.takeIf { it > 0 })
    }
}
