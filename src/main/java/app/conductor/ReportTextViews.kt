/*
 * Composables that render a failure report as three cards: the failed step with its diagnosis, the
 * scenario's steps with status icons, and a collapsible full log. Data flows one way, from
 * FailedStepView, FailureDiagnosis and FailureReportView into small private composables that only
 * draw it. The only local state is LogSection's expanded flag. LogSection also remembers a line
 * count, which is recomputed only when the snapshot string changes. The command, diagnosis and log
 * texts sit inside SelectionContainer so the user can select and copy them.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.MoreLabel
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone

/** The failed step: its command, the error or its explanation, the texts on screen and the last facts. */
@Composable
fun FailureCard(failed: FailedStepView) {
    // The red outline takes its corner radius from the shared InsetCards.radius value rather than
    // a local number, so both change together.
    InsetCard(
        Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                ConductorChromeTokens.redBorder,
                RoundedCornerShape(InsetCards.radius),
            ),
    ) {
        FailureCardBody(failed)
    }
}

@Composable
private fun FailureCardBody(failed: FailedStepView) {
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UppercaseLabel("The step that failed", color = ConductorChromeTokens.fail)
            // The location takes all the width the label leaves, is right-aligned and is cut to
            // one ellipsized line, so a long path never wraps or pushes the label aside.
            Text(
                failed.where,
                Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.sp,
                fontFamily = AppFonts.mono,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The sections run top to bottom: the command, then the explanation or error with any
        // notes, then the on-screen text pills, then the last-facts sentence. The last two draw
        // nothing when they have no data.
        SelectableLabel(failed.text)
        SelectableSnapshot(failed.diagnosis)
        PillsSection(failed.diagnosis)
        SnapshotSummary(failed.diagnosis)
    }
}

/** The scenario's steps with their status icons. */
@Composable
fun ScenarioCard(report: FailureReportView) {
    InsetCard(Modifier.fillMaxWidth()) {
        ScenarioBody(report)
    }
}

@Composable
fun LogSection(snapshot: String) {
    // Plain remember, not rememberSaveable, and not keyed to the snapshot: the log stays open when
    // a new snapshot arrives, but resets to collapsed once this composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Counts only non-blank lines. For example, "a\n\nb\n" splits into "a", "", "b", "" and gives
    // 2. An empty snapshot gives 0.
    val lineCount = remember(snapshot) { snapshot.lines().count { it.isNotBlank() } }
    InsetCard(Modifier.fillMaxWidth()) {
        // The flag is flipped here, so LogToggleBody stays stateless and only reports clicks.
        LogToggleBody(expanded, lineCount, snapshot) { expanded = !expanded }
    }
}

@Composable
fun UppercaseLabel(text: String, modifier: Modifier = Modifier, color: Color = ConductorChromeTokens.textMuted) {
    // Always one line with no soft wrap, so a long label ends in an ellipsis instead of growing
    // the header row.
    Text(
        text.uppercase(),
        modifier,
        color = color,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}

/** Mono text you can select. */
@Composable
private fun SelectableLabel(text: String) {
    SelectionContainer { ChipText(text) }
}

@Composable
private fun ChipText(text: String) {
    // Modifier order matters: clip comes before background so the fill gets rounded corners, and
    // padding comes after background so the padding space is filled too.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(ConductorChromeTokens.bg2)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = ConductorChromeTokens.text,
        fontSize = 12.5.sp,
        fontFamily = AppFonts.mono,
    )
}

@Composable
private fun SelectableSnapshot(diagnosis: FailureDiagnosis) {
    // A single container spans the explanation, error and notes, so one drag can select across all
    // of them.
    SelectionContainer { SnapshotBody(diagnosis) }
}

@Composable
private fun SnapshotBody(diagnosis: FailureDiagnosis) {
    // With an explanation, it leads and the raw error follows in mono; without one, the raw error leads.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            diagnosis.explanation ?: diagnosis.error,
            color = ConductorChromeTokens.text,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        if (diagnosis.explanation != null) {
            Text(
                diagnosis.error,
                color = ConductorChromeTokens.textDim,
                fontSize = 11.5.sp,
                fontFamily = AppFonts.mono,
            )
        }
        // Each note is a separate muted line under the error. An empty list adds nothing.
        diagnosis.notes.forEach { note ->
            Text(note, color = ConductorChromeTokens.textMuted, fontSize = 11.5.sp)
        }
    }
}

@Composable
private fun PillsSection(diagnosis: FailureDiagnosis) {
    // Near misses take precedence, and screen texts are shown only when there are none. If both
    // lists are empty, the header is skipped too.
    val hasNearMisses = diagnosis.nearMisses.isNotEmpty()
    val items = if (hasNearMisses) diagnosis.nearMisses else diagnosis.screenTexts
    if (items.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        UppercaseLabel(if (hasNearMisses) "Closest texts on screen" else "Texts on screen")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // At most 8 pills are drawn. For example, 11 items give 8 pills plus "+3 more".
            items.take(8).forEachIndexed { i, text ->
                // Only the top candidate wears the warn tone.
                val tone = if (hasNearMisses && i == 0) PillTone.Warn else PillTone.Neutral
                // The width cap keeps one long text from taking a whole flow row.
                Pill(text, tone, Modifier.widthIn(max = 240.dp))
            }
            if (items.size > 8) MoreLabel("+${items.size - 8} more")
        }
    }
}

@Composable
private fun SnapshotSummary(diagnosis: FailureDiagnosis) {
    // listOfNotNull drops the missing facts. For example, lastInput "ok" with lastRead null yields
    // "Last input: ok.", and with both null the function returns before drawing.
    val parts = listOfNotNull(
        diagnosis.lastInput?.let { "Last input: $it." },
        diagnosis.lastRead?.let { "Screen read: $it." },
    )
    if (parts.isEmpty()) return
    Text(parts.joinToString(" "), color = ConductorChromeTokens.textDim, fontSize = 12.sp)
}

@Composable
private fun ScenarioBody(report: FailureReportView) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            UppercaseLabel(
                report.unitName?.let { "Steps in $it" } ?: "Steps",
                Modifier.weight(1f),
            )
            Text(
                report.stepCounts,
                color = ConductorChromeTokens.textDim,
                fontSize = 11.5.sp,
                maxLines = 1,
                softWrap = false,
            )
        }
        // The placeholder covers an empty list, in which case the forEach below draws nothing.
        if (report.steps.isEmpty()) {
            Text("No steps recorded.", color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
        }
        report.steps.forEach { StepRow(it) }
    }
}

@Composable
private fun StepRow(step: ReportStepRow) {
    // A fixed 28dp height with single-line, ellipsized text keeps every step row the same size
    // whatever its text.
    Row(
        Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icons differ in size (10 to 12dp), so this fixed 16dp centered box keeps the step
        // texts lined up in one column.
        Box(Modifier.width(16.dp), contentAlignment = Alignment.Center) {
            StatusIcon(step.status)
        }
        Text(
            step.text,
            Modifier.weight(1f),
            color = ConductorChromeTokens.text,
            fontSize = 12.5.sp,
            fontFamily = AppFonts.mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // The offset text is added only when present, so rows without it give all the remaining
        // width to the step text.
        step.offset?.let {
            Text(
                it,
                color = ConductorChromeTokens.textMuted,
                fontSize = 11.sp,
                fontFamily = AppFonts.mono,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

@Composable
private fun StatusIcon(status: String) {
    // The status is matched as an exact uppercase string. Any other value falls through to the
    // unknown icon, with the lowercased status as its spoken description.
    when (status) {
        "COMPLETED" -> Icon(ConductorIcons.check, size = 12.dp, color = ConductorChromeTokens.pass, contentDescription = "Passed")
        "FAILED" -> Icon(ConductorIcons.close, size = 11.dp, color = ConductorChromeTokens.fail, contentDescription = "Failed")
        // Failed, but the run went on.
        "WARNED" -> Icon(ConductorIcons.warning, size = 12.dp, color = ConductorChromeTokens.warn, contentDescription = "Failed, went on")
        else -> Icon(ConductorIcons.unknown, size = 10.dp, color = ConductorChromeTokens.textFaint, contentDescription = status.lowercase())
    }
}

@Composable
private fun LogToggleBody(expanded: Boolean, lineCount: Int, snapshot: String, onToggle: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = if (expanded) "Hide full log" else "Show full log", role = Role.Button, onClick = onToggle)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The chevron points right when collapsed and is rotated 90 degrees to point down when
        // expanded.
        Icon(ConductorIcons.chevron, Modifier.rotate(if (expanded) 90f else 0f), 10.dp, ConductorChromeTokens.textDim)
        Text("Full log ($lineCount lines)", color = ConductorChromeTokens.textDim, fontSize = 12.5.sp, maxLines = 1)
    }
    // The log is drawn under the toggle row, inside the same card, and only while expanded.
    if (expanded) SelectableLogText(snapshot)
}

@Composable
private fun SelectableLogText(text: String) {
    SelectionContainer { LogText(text) }
}

@Composable
private fun LogText(text: String) {
    Text(
        text.ifBlank { "No log in this run's folder." },
        Modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        color = ConductorChromeTokens.textDim,
        fontSize = 11.sp,
        fontFamily = AppFonts.mono,
        lineHeight = 17.sp,
    )
}
