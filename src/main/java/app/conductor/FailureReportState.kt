package app.conductor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.storage.AppLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the state shown by the failure report dialog.
 */
class FailureReportState {

    /** The folder's report, or null until loaded or if the folder is missing. */
    var report by mutableStateOf<ReportSource?>(null)
        private set

    /** The report model built from [report] (null until loaded or if there is no report). */
    var summary by mutableStateOf<FailureReportView?>(null)
        private set

    /** The sibling reports in the same run folder. */
    var units by mutableStateOf<List<RunUnitChip>>(emptyList())
        private set

    /** True while the report is being read off-thread. */
    var busy by mutableStateOf(true)
        private set

    /** A user-facing message when the folder is missing or the report can't be read. */
    var error by mutableStateOf<String?>(null)
        private set

    /** Bumped after the report files are deleted. */
    var reportCount by mutableStateOf(0)
        private set

    /** True while report files are being deleted. */
    var clearing by mutableStateOf(false)
        private set

    /** Whether the dialog is shown; cleared after the report files are deleted. */
    var dialogVisible by mutableStateOf(false)

    /**
     * Clears any earlier error and reads on Dispatchers.IO. Every Exception is caught, so busy is
     * reset even when reading fails. After a failure, report, summary and units keep their earlier
     * values.
     */
    suspend fun load(path: String, ctx: FailureReportContext) {
        busy = true; error = null
        try {
            val (r, s) = withContext(Dispatchers.IO) {
                val report = ReportReader.readReport(path)
                // A missing report gives a null summary. The summary is stamped with the load
                // time, not a time taken from the report.
                val summary = report?.let {
                    ReportBuilder.buildReport(
                        source = it,
                        unitLabel = ctx.unitName,
                        readUnitSource = ctx.unitSource,
                        nowMs = System.currentTimeMillis(),
                    )
                }
                report to summary
            }
            report = r
            summary = s
            // Units supplied by ctx skip the folder scan.
            units = ctx.units ?: withContext(Dispatchers.IO) {
                ReportScanner.listReports(path, labelOf = ctx.unitName)
            }
            if (r == null) error = "Report folder not found: $path"
        } catch (e: Exception) {
            AppLogger.e("FailureReportState", "Couldn't load the report in $path", e)
            error = "Couldn't load the report: ${e.message}"
        }
        busy = false
    }

    /**
     * A failed delete is only logged. The dialog still closes and reportCount still increments, so
     * observers refresh either way.
     */
    suspend fun deleteReportFiles(files: List<File>) {
        clearing = true
        withContext(Dispatchers.IO) {
            files.forEach { file ->
                if (!file.delete()) AppLogger.w("FailureReportState", "Couldn't delete $file")
            }
        }
        clearing = false
        dialogVisible = false
        reportCount++
    }
}
