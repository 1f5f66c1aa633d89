/*
 * Groups online and total device counts with run history and live run summaries.
 */
package app.conductor

data class HomeDashboard(
    val onlineDevices: Int,
    val totalDevices: Int,
    val runHistory: List<RunHistoryEntry>,
    val runHistoryDashboard: RunHistoryDashboard,
    val liveRuns: List<LiveRunSummary>,
)
