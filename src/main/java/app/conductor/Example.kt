package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import java.io.File
import kotlinx.coroutines.launch

/** The host's part: shows the failure report of the unit report folder given as the first argument. */
fun main(args: Array<String>) {
    val folder = File(args.first()).absoluteFile
    val log = File(folder, ReportFileNames.LOG_FILE).takeIf { it.isFile }?.readText().orEmpty()
    val state = FailureReportState()
    application {
        Window(onCloseRequest = ::exitApplication, title = "Failure report · ${folder.name}") {
            val scope = rememberCoroutineScope()
            // Reloads after "Clear screenshots" bumps the count.
            LaunchedEffect(state.reportCount) { state.load(folder.path, FailureReportContext(unitName = { it })) }
            val fill = Modifier.fillMaxSize().background(ConductorChromeTokens.bg1)
            val report = state.summary
            if (report == null) {
                ErrorLabel(state.error, fill)
            } else {
                val actions = ActionItem(
                    folderPath = folder.path,
                    onDismiss = ::exitApplication,
                    onSecondaryAction = null,
                    onTertiaryAction = null,
                    onClearScreenshots = { scope.launch { state.deleteReportFiles(report.screenshots) } },
                )
                FailureReportPanel(report, log, state.units, actions, fill)
            }
        }
    }
}
