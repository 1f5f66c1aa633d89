package app.conductor

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Names inside a run folder: `<NN>-<unitId>` for each unit's report folder, and the files it holds. */
object ReportFileNames {
    const val REPORT_FILE = "report.json"
    const val LOG_FILE = "run.log"

    private val UNIT_FOLDER = Regex("""^\d+-(.+)$""")

    /** The unit id of a report folder's name, or null when the name is not one. */
    fun unitIdFrom(name: String): String? = UNIT_FOLDER.find(name)?.groupValues?.get(1)
}

/** Reads a unit's report folder: its report file, and its screenshots as attachments. */
object ReportReader {
    private val json = Json { ignoreUnknownKeys = true }
    private val imageExtensions = setOf("png", "jpg", "jpeg")

    @Serializable
    private class ReportFile(val outline: Outline, val steps: List<RunStep> = emptyList())

    /** The folder's report, or null when the folder or its report file is missing. */
    fun readReport(path: String): ReportSource? {
        val dir = File(path)
        val file = readReportFile(dir) ?: return null
        val named = file.steps.mapNotNull { it.screenshotName }.toSet()
        val images = dir.listFiles { f -> f.isFile && f.extension.lowercase() in imageExtensions }.orEmpty().sortedBy { it.name }
        return ReportSource(
            dirPath = dir.path,
            outline = file.outline,
            steps = file.steps,
            attachments = images.map { Attachment(it, if (it.name in named) AttachmentState.CAPTURED else AttachmentState.ATTACHED) },
        )
    }

    /** The folder's outline alone (status and duration for the unit chips), or null without a readable report file. */
    fun readFileInfo(path: String): Outline? = runCatching { readReportFile(File(path)) }.getOrNull()?.outline

    private fun readReportFile(dir: File): ReportFile? {
        val file = File(dir, ReportFileNames.REPORT_FILE)
        if (!file.isFile) return null
        return json.decodeFromString<ReportFile>(file.readText())
    }
}
