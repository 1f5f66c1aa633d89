package app.conductor

/** The current run with its state, start and end times, and selected target. */
data class CurrentRun(
    val name: String,
    val state: RunState,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val selection: RunSelection,
)
