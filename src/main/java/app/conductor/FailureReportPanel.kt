/*
 * Renders a run's failure report as three stacked bands: a header, a body and a footer of actions.
 * The body holds an optional fixed-width screenshot column beside a scrolling column of failure,
 * scenario and log cards. The footer actions copy the report summary to the system clipboard or
 * open the run's folder with the desktop. Errors from either action are logged rather than thrown.
 * The clear-screenshots action appears only when the ActionItem supplies a handler.
 */
package app.conductor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.InsetCards
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Fixed width of the screenshot column beside the scrolling details. */
private val PanelWidth = 260.dp

@Composable
fun FailureReportPanel(report: FailureReportView, log: String, units: List<RunUnitChip>, actions: ActionItem, modifier: Modifier = Modifier) {
    Column(modifier) {
        ReportScreen(report, units, actions)
        HDivider()
        // weight(1f) gives the body all height left after the header and the 40dp footer, so the
        // footer stays pinned to the bottom.
        Row(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // With no screenshots the column is left out entirely, and the details column takes
            // the full width.
            if (report.screenshots.isNotEmpty()) {
                ScreenshotColumn(report, Modifier.width(PanelWidth).fillMaxHeight())
            }
            // Only this column scrolls; its weight gives it the width left after the 260dp
            // screenshot column and the 16dp gap.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(InsetCards.gap),
            ) {
                // The failure card appears only when the report has a failed entry.
                report.failed?.let { FailureCard(it) }
                ScenarioCard(report)
                LogSection(log)
            }
        }
        HDivider()
        ReportActions(report, actions)
    }
}

@Composable
private fun ReportActions(report: FailureReportView, actions: ActionItem) {
    // This scope lives as long as ReportActions stays in the composition.
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        report.runLabel?.let { Text("run $it", color = ConductorChromeTokens.textFaint, fontSize = 10.5.sp, fontFamily = AppFonts.mono, maxLines = 1) }
        // The spacer pushes the buttons to the right end while the run label stays at the left.
        Spacer(Modifier.weight(1f))
        // "Copy error" is offered only for a report with a failure, and it copies
        // report.summary().
        if (report.failed != null) ActionButton("Copy error") { copyToClipboard(report.summary()) }
        // Desktop.open can block, so it runs on the IO dispatcher instead of the UI thread.
        ActionButton("Show files") { scope.launch(Dispatchers.IO) { openFile(File(actions.folderPath)) } }
        actions.onClearScreenshots?.let { ActionButton("Clear screenshots", it) }
    }
}

@Composable
private fun ActionButton(label: String, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    // Hover is read from the same interaction source passed to hoverable and clickable, so muted
    // text brightens while the pointer is over it.
    val color = if (source.collectIsHoveredAsState().value) ConductorChromeTokens.text else ConductorChromeTokens.textMuted
    // A null indication means no ripple, so the hover colour is the only visual feedback.
    Text(label, color = color, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, modifier = Modifier.hoverable(source).clickable(source, null, role = Role.Button, onClick = onClick))
}

/**
 * Any exception from the system clipboard, such as when no clipboard is available, is logged and
 * the copy is skipped.
 */
private fun copyToClipboard(text: String) {
    try {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        clipboard.setContents(StringSelection(text), null)
    } catch (e: Exception) {
        AppLogger.e("FailureReport", "Couldn't copy the error", e)
    }
}

/** Open a file with the OS association. */
private fun openFile(file: File) {
    // getDesktop throws where desktop actions are unsupported, and open throws when no application
    // is associated; both cases are logged.
    try { Desktop.getDesktop().open(file) } catch (e: Exception) { AppLogger.e("FailureReport", "Couldn't open $file", e) }
}
