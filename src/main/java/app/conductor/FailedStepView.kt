package app.conductor

/** The failed step, where it failed, and why. */
data class FailedStepView(
    val text: String,
    val where: String,
    val diagnosis: FailureDiagnosis,
    val rawError: String,
)
