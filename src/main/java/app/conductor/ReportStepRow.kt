package app.conductor

/** One row of the report's step list: the step's label, its state and its run-relative offset. */
data class ReportStepRow(
    val text: String,
    val status: String,
    val offset: String?,
)
