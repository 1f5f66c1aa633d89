package app.conductor

import java.io.File
import kotlinx.serialization.Serializable

/** One unit's report as read from its report folder at [dirPath]. */
data class ReportSource(
    val dirPath: String,
    val outline: Outline,
    val steps: List<RunStep>,
    val attachments: List<Attachment>,
)

/** The run of one unit: its ids, result, timing, device, and the ids and numbers of its planned steps. */
@Serializable
data class Outline(
    val runId: String? = null,
    val unitId: String? = null,
    val status: String? = null,
    val startedAtMs: Long? = null,
    val finishedAtMs: Long? = null,
    val durationMs: Long? = null,
    val deviceName: String? = null,
    val stepIds: List<String> = emptyList(),
    val stepNumbers: List<Int?> = emptyList(),
)

/** One step as it ran; [state] holds a [StepState] name, [rawLog] the step's log with its `[diag]` lines. */
@Serializable
data class RunStep(
    val id: String = "",
    val text: String,
    val state: String,
    val stepNumber: Int? = null,
    val startedAtMs: Long? = null,
    val rawLog: String = "",
    val screenshotName: String? = null,
)

enum class StepState { COMPLETED, WARNED, FAILED }

/** A screenshot in the report folder. */
data class Attachment(val file: File, val state: AttachmentState)

/** [CAPTURED]: a step's own screenshot; [ATTACHED]: an image no step names, attached to the report as a whole. */
enum class AttachmentState { CAPTURED, ATTACHED }
