/*
 * Builds a report panel in Compose for one test run. `ReportScreen` lays out a header row: a
 * pass/fail dot, a one-line title, a one-line summary from `buildSummary`, and the action buttons.
 * Below it, an optional wrapping row of per-unit result chips can follow. Data flows one way, from
 * `FailureReportView`, the `RunUnitChip` list and `ActionItem` into these stateless composables,
 * with `ActionItem`'s callbacks only handed to buttons. Each chip's `RunState` picks its tone
 * through `toStatusTone` and its colours and detail text inside `EntryRow`.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.IconButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.StatusDot
import ge.devtool.app.ui.chrome.StatusTone

// ── Failure report ───────────────────────────────────────────────────────────

@Composable
fun ReportScreen(
    report:  FailureReportView,
    entries: List<RunUnitChip>,
    actions: ActionItem,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 18.dp, end = 18.dp, top = 16.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Head
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The 7dp top padding moves the top-aligned dot down toward the title text instead of
            // the row's upper edge.
            Box(modifier = Modifier.padding(top = 7.dp)) {
                // There are only two header tones: `failedRun` true gives Fail, and anything else
                // gives Pass.
                StatusDot(tone = if (report.failedRun) StatusTone.Fail else StatusTone.Pass, size = 10.dp)
            }
            // Weight 1f gives this column all width left over after the dot and the actions, so
            // title and summary ellipsize instead of pushing the buttons out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text       = report.title,
                    fontSize   = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color      = ConductorChromeTokens.text,
                    maxLines   = 1,
                    overflow   = TextOverflow.Ellipsis,
                )
                Text(
                    text       = buildSummary(report),
                    fontSize   = 12.sp,
                    color      = ConductorChromeTokens.textDim,
                    maxLines   = 1,
                    overflow   = TextOverflow.Ellipsis,
                )
            }
            ReportActions(actions)
        }
        // Result flow
        if (entries.size > 1) {
            // The chip flow appears only with two or more entries, so an empty or single-entry
            // list shows just the header.
            ResultFlow(entries)
        }
    }
}

@Composable
private fun buildSummary(report: FailureReportView): AnnotatedString {
    return buildAnnotatedString {
        // With unitName "Auth" and details ["3 failed", "2.1s"] the result reads "Unit Auth · 3
        // failed · 2.1s", with Auth emphasized. With unitName null it reads "3 failed · 2.1s".
        // Empty details and a null name give an empty string.
        report.unitName?.let { unitName ->
            append("Unit ")
            // The style pushed here must be popped right after the name, or the separator and
            // details would also render in the emphasized style.
            pushStyle(SpanStyle(color = ConductorChromeTokens.text, fontWeight = FontWeight.Medium))
            append(unitName)
            pop()
            // The separator is added only when details follow, so a name-only summary has no
            // trailing dot.
            if (report.details.isNotEmpty()) append(" · ")
        }
        append(report.details.joinToString(" · "))
    }
}

@Composable
private fun ReportActions(actions: ActionItem) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each optional button renders only when its callback is non-null, while the close button
        // below is always rendered.
        actions.onSecondaryAction?.let { cb ->
            PrimaryActionButton(label = "Rerun failed", onClick = cb)
        }
        actions.onTertiaryAction?.let { cb ->
            GhostActionButton(label = "Open unit", onClick = cb)
        }
        IconButton(
            contentDescription = "Close report", 
            onClick = actions.onDismiss, 
            size = 30.dp
        ) {
            // The icon's description is null because the surrounding `IconButton` already carries
            // "Close report".
            Icon(imageVector = Icons.Filled.Close, contentDescription = null)
        }
    }
}

@Composable
private fun ResultFlow(entries: List<RunUnitChip>) {
    // A start padding of 22dp matches the header's 10dp dot plus 12dp spacing, so chips line up
    // under the title. Entries past 24 are dropped without any indicator.
    FlowRow(
        modifier = Modifier.padding(start = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
            // Only the first 24 results are shown.
            entries.take(24).forEach { entry ->
            EntryRow(entry)
        }
    }
}

@Composable
private fun EntryRow(entry: RunUnitChip) {
    val dot = toStatusTone(entry.state)
    // Only Failed chips get the fail pill background and foreground; every other state uses `bg2`
    // and normal text.
    val isFail = entry.state == RunState.Failed
    val bg = if (isFail) ConductorChromeTokens.PillBg.fail else ConductorChromeTokens.bg2

    Row(
        modifier = Modifier
            .height(22.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(tone = dot, size = 6.dp)
        // The name is capped at 160dp and ellipsized so one long unit name cannot fill a whole
        // flow line.
        Text(
            text       = entry.name,
            fontSize   = 11.5.sp,
            fontWeight = FontWeight.Medium,
            color      = if (isFail) ConductorChromeTokens.PillBg.failFg else ConductorChromeTokens.text,
            maxLines   = 1,
            overflow   = TextOverflow.Ellipsis,
            modifier   = Modifier.widthIn(max = 160.dp),
        )
        // The detail text has no width cap, since `resultDetail` only yields short words or a
        // formatted duration.
        Text(
            text       = resultDetail(entry),
            fontSize   = 10.5.sp,
            color      = ConductorChromeTokens.textMuted,
            maxLines   = 1,
        )
    }
}

/**
 * The `when` is exhaustive, so a new RunState fails to compile until it is mapped here. Skipped
 * and Idle share one tone and differ only in their detail text.
 */
private fun resultDetail(entry: RunUnitChip): String = when (entry.state) {
    // A Passed unit shows its formatted duration when `durationMs` is present, and falls back to
    // "passed" when it is null.
    RunState.Passed  -> entry.durationMs?.let { DurationFormatter.formatDuration(it) } ?: "passed"
    RunState.Failed  -> "failed"
    RunState.Running -> "running"
    RunState.Skipped -> "skipped"
    RunState.Idle    -> "no result"
}
