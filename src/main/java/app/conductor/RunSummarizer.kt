package app.conductor

import ge.devtool.app.model.RunTargetKind

/**
 * Turns stored [RunHistoryEntry] records into [CaseRun] summaries.
 * Whole-suite runs aggregate all [RunHistoryEntry.suiteId] members into one logical execution.
 */
object RunSummarizer {

    fun toCaseRun(entry: RunHistoryEntry): CaseRun {
        // The row's endedAtMs is used as the start; the summary's end adds durationMs to it, as
        // summarizeSuite does.
        return CaseRun(
            runId = entry.runId,
            label = entry.label,
            kind = when (entry.kind) {
                RunKind.PIPELINE -> RunTargetKind.PIPELINE
                RunKind.CHAIN -> RunTargetKind.CHAIN
            },
            endedAtMs = entry.endedAtMs + entry.durationMs,
            durationMs = entry.durationMs,
            outcomes = entry.outcomes,
            gitBranch = entry.gitBranch,
            gitCommit = entry.gitCommit,
        )
    }

    /** Merges every history row for [suiteId] into a single suite-scoped summary. */
    fun summarizeSuite(
        entries: List<RunHistoryEntry>,
        suiteId: String,
        label: String = "Regression suite",
    ): CaseRun? {
        // Sorted by endedAtMs, so outcomes stay in run order and the earliest row with a branch or
        // commit wins.
        val members = entries.filter { it.suiteId == suiteId }.sortedBy { it.endedAtMs }
        // An empty list returns null; minOf and maxOf would throw on it.
        if (members.isEmpty()) {
            return null
        }
        // E.g. rows at 1000 (500 ms) and 1200 (800 ms) give start 1000, end 2000, duration 1000.
        val startMs = members.minOf { it.endedAtMs }
        val endMs = members.maxOf { it.endedAtMs + it.durationMs }
        return CaseRun(
            runId = suiteId,
            label = label,
            kind = RunTargetKind.SUITE,
            endedAtMs = endMs,
            durationMs = endMs - startMs,
            outcomes = members.flatMap { it.outcomes },
            gitBranch = members.firstNotNullOfOrNull { it.gitBranch },
            gitCommit = members.firstNotNullOfOrNull { it.gitCommit },
        )
    }

    /** Latest execution for [target], collapsed to suite scope when the run was part of one. */
    fun summarizeLatest(entries: List<RunHistoryEntry>, target: String): CaseRun? {
        // On a tie in endedAtMs, the first such row in list order is taken.
        val latest = entries.filter { it.target == target }.maxByOrNull { it.endedAtMs } ?: return null
        val suiteId = latest.suiteId
        if (suiteId != null) {
            summarizeSuite(entries, suiteId)?.let { return it }
        }
        return toCaseRun(latest)
    }
}
