package app.conductor

/**
 * Position of the current step within a run.
 *
 * [index] is 1-based. [total] is nullable because the total number of steps may be unknown.
 */
data class StepPosition(val index: Int, val total: Int?)
