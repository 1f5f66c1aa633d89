package app.conductor

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.RunTargetKind

/** A completed run normalized to [CaseOutcome]s. */
data class CaseRun(
    val runId: String,
    val label: String,
    val kind: RunTargetKind,
    val endedAtMs: Long,
    val durationMs: Long,
    val outcomes: List<CaseOutcome>,
    val gitBranch: String?,
    val gitCommit: String?,
)
