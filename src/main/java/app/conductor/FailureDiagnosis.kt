package app.conductor

/** The structured diagnosis for a single failed step. */
data class FailureDiagnosis(
    val error: String,
    val explanation: String? = null,
    val nearMisses: List<String> = emptyList(),
    val screenTexts: List<String> = emptyList(),
    val lastInput: String? = null,
    val lastRead: String? = null,
    val notes: List<String> = emptyList(),
)
