package app.conductor

import java.io.File

/**
 * One flow's failure, ready to render as a screenshot report.
 *
 * @property title Short heading.
 * @property runLabel Run metadata, or null when unknown.
 * @property screenshots The flow's own screenshots.
 * @property failureScreenshot The screenshot taken at the failure screen, or null if there is none.
 */
data class FailureReportView(
    val unitId: String?,
    val unitName: String?,
    val title: String,
    val failedRun: Boolean,
    val details: List<String>,
    val failed: FailedStepView?,
    /** Ordered step rows. */
    val steps: List<ReportStepRow>,
    /** Per-status step counts as text. */
    val stepCounts: String,
    val runLabel: String?,
    val screenshots: List<File>,
    val failureScreenshot: File?,
) {
    /** The failed step's text and raw error, or the title when no step failed. */
    fun summary(): String =
        failed?.let { "${it.text}\n${it.rawError}" } ?: title
}
