/*
 * Holds one run's progress, pass/fail counts and optional failure details, plus an optional
 * callback for clearing it.
 */
package app.conductor

/**
 * As a data class, equality also compares onClear by reference.
 */
data class LiveRunSummary(
    val targetType: RunKind,
    val targetName: String,
    val state: RunState,
    val startTimeMs: Long,
    val endTimeMs: Long = 0L,
    val currentIndex: Int,
    val totalSteps: Int,
    val currentSubLabel: String?,
    val passed: Int,
    val failed: Int,
    val failureReason: String? = null,
    val failureReportPath: String? = null,
    val targetId: String = "",
    val failedStepIndex: Int? = null,
    val onClear: (() -> Unit)? = null,
)
