/*
 * Renders the schedule part of an alarm editor: a segmented mode picker and a block of steppers
 * and chips that changes with the selected repeat rule. ModeSelector only reports the chosen
 * RepeatRule through its callback. ScheduleEditor reads AlarmEditorState and routes each mode to a
 * private field composable, wiring every value to the matching state setter. The field composables
 * hold no state of their own, so each tap goes up through a callback and the new value comes back
 * down on the next recomposition. Daily days travel as a set of day numbers, from 1 for Monday to
 * 7 for Sunday.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.PillControls
import ge.devtool.app.ui.chrome.SegmentedControl

/** Day-of-week abbreviations and full labels used by the daily-days chips. */
private val dayNames = listOf(
    "Mo" to "Monday",
    "Tu" to "Tuesday",
    "We" to "Wednesday",
    "Th" to "Thursday",
    "Fr" to "Friday",
    "Sa" to "Saturday",
    "Su" to "Sunday",
)

/** Mode segmented control. */
@Composable
fun ModeSelector(mode: RepeatRule, onModeChange: (RepeatRule) -> Unit) {
    // The label lambda maps each entry to its caption with an exhaustive when, so every RepeatRule
    // entry needs a caption here; the entry equal to the current mode is drawn SemiBold and the
    // others Medium.
    SegmentedControl(
        items = RepeatRule.entries,
        selected = mode,
        onSelect = onModeChange,
        label = { m ->
            Text(
                text = when (m) {
                    RepeatRule.ONCE -> "Once"
                    RepeatRule.REPEAT -> "N times"
                    RepeatRule.INTERVAL -> "Interval"
                    RepeatRule.DAILY -> "Daily"
                },
                fontSize = 13.sp,
                fontWeight = if (m == mode) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
            )
        },
    )
}

/** The mode-specific field block, from the editor state. */
@Composable
fun ScheduleEditor(state: AlarmEditorState) {
    // ONCE uses `ringCount`/`startDelay` as its hour and minute, separate from DAILY's
    // `hour`/`minute`, so editing one mode's time never changes the other's.
    when (state.repeatType) {
        RepeatRule.ONCE -> OnceFields(
            hour = state.ringCount,
            onHourChange = { state.setRingCount(it) },
            minute = state.startDelay,
            onMinuteChange = { state.setStartDelay(it) },
        )

        // REPEAT stores its repeat count in state.interval and its gap between runs in
        // state.snoozeMinutes, so the value named interval here is the count, not a time.
        RepeatRule.REPEAT -> RepeatFields(
            count = state.interval,
            onCountChange = { state.setInterval(it) },
            interval = state.snoozeMinutes,
            onIntervalChange = { state.setSnoozeMinutes(it) },
        )

        // INTERVAL and REPEAT both edit `state.snoozeMinutes`, so switching between these modes keeps
        // the same interval value.
        RepeatRule.INTERVAL -> IntervalFields(
            minutes = state.snoozeMinutes,
            onMinutesChange = { state.setSnoozeMinutes(it) },
        )

        // DAILY is the only mode that edits state.hour, state.minute and state.days.
        RepeatRule.DAILY -> DailyFields(
            hour = state.hour,
            onHourChange = { state.setHour(it) },
            minute = state.minute,
            onMinuteChange = { state.setMinute(it) },
            days = state.days,
            onDaysChange = { state.setDays(it) },
        )
    }
}

@Composable
private fun OnceFields(hour: Int, onHourChange: (Int) -> Unit, minute: Int, onMinuteChange: (Int) -> Unit) {
    // Emits the label and the row as siblings without a wrapping container, so how they stack
    // depends on the layout that calls ScheduleEditor.
    IconLabel(ConductorIcons.clock, "Run once at a specific time")
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Bottom) {
        // Bounds follow a 24-hour clock: hour 0 to 23, minute 0 to 59.
        labeledStepper("Hour", hour, 0, 23, onHourChange)
        labeledStepper("Minute", minute, 0, 59, onMinuteChange)
        // The bottom padding lifts the caption 9 dp above the bottom edge that every child in this
        // row aligns to.
        Text(
            "Today",
            color = ConductorChromeTokens.textMuted,
            fontSize = 12.5.sp,
            modifier = Modifier.padding(bottom = 9.dp),
        )
    }
}

@Composable
private fun RepeatFields(count: Int, onCountChange: (Int) -> Unit, interval: Int, onIntervalChange: (Int) -> Unit) {
    IconLabel(ConductorIcons.refresh, "Repeat a fixed number of times")
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Bottom, modifier = Modifier.fillMaxWidth()) {
        // The count starts at 1, and the interval caps at 14400 minutes, which is 10 days (14400 /
        // 60 / 24).
        labeledStepper("Repeat count", count, 1, 9999, onCountChange, caption = "times")
        labeledStepper("Interval", interval, 1, 14400, onIntervalChange, caption = "minutes between runs")
    }
}

@Composable
private fun IntervalFields(minutes: Int, onMinutesChange: (Int) -> Unit) {
    IconLabel(ConductorIcons.refresh, "Run indefinitely at a fixed interval")
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
        // Uses the same 1 to 14400 minute bounds as the REPEAT interval, since both modes edit the
        // same value.
        labeledStepper("Interval", minutes, 1, 14400, onMinutesChange, caption = "minutes")
    }
}

@Composable
private fun DailyFields(
    hour: Int, onHourChange: (Int) -> Unit,
    minute: Int, onMinuteChange: (Int) -> Unit,
    days: Set<Int>, onDaysChange: (Set<Int>) -> Unit,
) {
    IconLabel(ConductorIcons.clock, "Run daily at a specific time")
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Bottom) {
        labeledStepper("Hour", hour, 0, 23, onHourChange)
        labeledStepper("Minute", minute, 0, 59, onMinuteChange)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(text = "Days", color = ConductorChromeTokens.textMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Day numbers are list positions plus one, so Mo is 1 and Su is 7; these numbers are
            // what the days set holds.
            dayNames.forEachIndexed { index, (short, full) ->
                val day = index + 1
                DayChip(short, full, selected = day in days) {
                    // Toggles by building a new set rather than mutating the old one: with days
                    // {1, 3}, tapping We (day 3) sends {1}, and tapping Fr sends {1, 3, 5}.
                    onDaysChange(if (day in days) days - day else days + day)
                }
            }
        }
        // An empty set is accepted as a choice; instead of a warning, the note tells the user it
        // means every day.
        if (days.isEmpty()) {
            Text(
                text = "No days picked: it runs every day.",
                color = ConductorChromeTokens.textMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Shared header for every mode: a 13 dp icon tinted with the indigo accent beside 13 sp dimmed
 * text.
 */
@Composable
private fun IconLabel(icon: IconDef, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, size = 13.dp, tint = ConductorChromeTokens.PillBg.indigoFg)
        Text(text, color = ConductorChromeTokens.textDim, fontSize = 13.sp)
    }
}

/** One day-of-week toggle chip. */
@Composable
private fun DayChip(short: String, full: String, selected: Boolean, onClick: () -> Unit) {
    // All three colors switch on the same flag, so background, border and text change together
    // when the chip turns on or off.
    val bg = if (selected) ConductorChromeTokens.accentBg else PillControls.fill
    val border = if (selected) ConductorChromeTokens.accentBorder else PillControls.line
    val fg = if (selected) ConductorChromeTokens.PillBg.indigoFg else ConductorChromeTokens.textDim
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(ConductorChromeTokens.pillShape)
            .background(bg)
            .border(1.dp, border, ConductorChromeTokens.pillShape)
            .toggleable(value = selected, role = Role.Checkbox, onValueChange = { onClick() })
            .semantics { contentDescription = full },
        contentAlignment = Alignment.Center,
    ) {
        Text(text = short, color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
