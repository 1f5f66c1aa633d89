package app.conductor

import java.io.File
import java.io.FileFilter

/**
 * Lists the sibling report directories of a report as [RunUnitChip]s, sorted by directory name.
 * Only directories whose name yields a unit id are counted, and fewer than two siblings yield
 * nothing.
 */
object ReportScanner {
    fun listReports(
        path: String,
        labelOf: (String) -> String?,
    ): List<RunUnitChip> {
        val file = File(path)
        // The given path must itself be a report directory. Its siblings are never listed
        // otherwise.
        if (ReportFileNames.unitIdFrom(file.name) == null) return emptyList()
        // A bare name with no parent, or a failed listing, yields an empty list. The 24 cap is
        // applied after sorting by name.
        val reports =
            file.parentFile
                ?.listFiles(FileFilter { f -> f.isDirectory && ReportFileNames.unitIdFrom(f.name) != null })
                ?.sortedBy { it.name }
                ?: emptyList()
        // A single report has nothing to navigate between.
        if (reports.size < 2) return emptyList()
        // At most the first 24 reports.
        return reports.take(24).map { r ->
            val unitId = ReportFileNames.unitIdFrom(r.name) ?: ""
            // A null info, or a status outside the three known values, maps to Idle (no result).
            // Upper-casing makes the match case-insensitive.
            val info = ReportReader.readFileInfo(r.absolutePath)
            RunUnitChip(
                name = labelOf(unitId) ?: unitId,
                state =
                    when (info?.status?.uppercase()) {
                        "PASSED" -> RunState.Passed
                        "SKIPPED" -> RunState.Skipped
                        "FAILED" -> RunState.Failed
                        else -> RunState.Idle
                    },
                durationMs = info?.durationMs,
            )
        }
    }
}
