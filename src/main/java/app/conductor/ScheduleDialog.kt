/*
 * Builds a modal dialog for editing or deleting a schedule, holding the edits in an
 * AlarmEditorState made from the incoming schedule. ScheduleDialog wraps ScheduleBody in
 * DialogContainer, which picks a scrim colour by chrome mode and opens a platform Dialog.
 * DialogBody draws a full-screen scrim and a fixed-width sheet; both close the dialog, by tap or
 * by Escape. The sections read and write the one shared state, and the status row reports
 * state.toSettings() on save or null on delete.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.GlassFills
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.InsetCard
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.frostedGlassFill
import ge.devtool.app.ui.chrome.glassLift
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.uiId

@Composable
fun ScheduleDialog(
	schedule: Schedule?,
	devices: List<DeviceConfig>,
	onSave: (Schedule?) -> Unit,
	onDismiss: () -> Unit,
	title: String? = null,
) {
	// remember has no key, so the state is built once from the first schedule, and a later
	// different schedule argument does not reset the edits.
	val state = remember { AlarmEditorState(schedule) }
	DialogContainer(
		onDismiss = onDismiss,
	) { ScheduleBody(title, onDismiss, state, schedule, onSave, devices) }
}

@Composable
private fun DialogContainer(
	onDismiss: () -> Unit,
	content: @Composable ColumnScope.() -> Unit,
) {
	// Glass is tested first, so it wins when light mode is also set.
	val scrim =
		when {
			ConductorChromeTokens.isGlass -> GlassFills.scrim

			ConductorChromeTokens.isLight -> Color.Black.copy(alpha = 0.32f)

			else -> Color.Black.copy(alpha = 0.6f)
		}
	val sheetShape = RoundedCornerShape(InsetCards.radius)
	// With usePlatformDefaultWidth off, the sheet keeps its own 600dp width instead of the
	// platform's default dialog width.
	Dialog(
		onDismissRequest = onDismiss,
		properties =
			DialogProperties(
				usePlatformDefaultWidth = false,
			),
	) {
		DialogBody(scrim, onDismiss, sheetShape, content)
	}
}

@Composable
private fun ScheduleBody(
	title: String?,
	onDismiss: () -> Unit,
	state: AlarmEditorState,
	schedule: Schedule?,
	onSave: (Schedule?) -> Unit,
	devices: List<DeviceConfig>,
) {
	ScheduleDialogHeader(title, onDismiss)
	HDivider()
	// Height is capped at 580dp and taller content scrolls; the padding comes after
	// verticalScroll, so it sits inside the scrolled area.
	Column(
		modifier =
			Modifier
				.heightIn(max = 580.dp)
				.verticalScroll(rememberScrollState())
				.padding(horizontal = 24.dp, vertical = 20.dp),
		verticalArrangement = Arrangement.spacedBy(20.dp),
	) {
		ScheduleToggleRow(state.isEnabled) { state.setEnabled(it) }
		LabeledSection("Repeat") { RepeatSection(state) }
		LabeledSection("Device configuration") { DeviceList(devices, state) }
		StopOnFailureRow(state.vibrate) { state.setVibrate(it) }
	}
	HDivider()
	// timeDisplay is recomputed from the state on each recomposition; delete is offered only when
	// an existing schedule was passed in, and it reports null through onSave.
	ScheduleStatusRow(
		enabled = state.isEnabled,
		timeDisplay = state.toSettings(),
		canDelete = schedule != null,
		onDelete = { onSave(null) },
		onCancel = onDismiss,
		onSave = { onSave(state.toSettings()) },
	)
}

@Composable
private fun DialogBody(
	scrim: Color,
	onDismiss: () -> Unit,
	sheetShape: RoundedCornerShape,
	content: @Composable ColumnScope.() -> Unit,
) {
	// A tap anywhere on the full-screen scrim calls onDismiss.
	Box(
		modifier =
			Modifier
				.fillMaxSize()
				.background(scrim)
				.pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
		contentAlignment = Alignment.Center,
	) {
		val sheetFill =
			if (ConductorChromeTokens.isGlass) {
				Modifier.frostedGlassFill()
			} else {
				Modifier.background(ConductorChromeTokens.bg1)
			}
		// Glass uses the frosted fill and its rim; the other modes a flat Bg1 fill and the token border.
		val sheetBorder = if (ConductorChromeTokens.isGlass) GlassFills.rim else ConductorChromeTokens.border
		// clip comes before the fill and border, so both follow the rounded sheet shape.
		Column(
			modifier =
				Modifier
					.uiId("schedule.dialog")
					.width(600.dp)
					.glassLift(sheetShape)
					.clip(sheetShape)
					.then(sheetFill)
					.border(1.dp, sheetBorder, sheetShape)
					.swallowTaps()
					.onPreviewKeyEvent { event ->
						if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
							// Escape on key-down closes the dialog and returns true to consume the
							// event; onPreviewKeyEvent sees it before focused children do.
							onDismiss()
							true
						} else {
							// Other keys return false and pass on to the focused child.
							false
						}
					},
			content = content,
		)
	}
}

@Composable
private fun ColumnScope.RepeatSection(state: AlarmEditorState) {
	// The mode selector and the editor card below it share one state, so a mode change is seen by
	// ScheduleEditor on the next recomposition.
	ModeSelector(
		mode = state.repeatType,
		onModeChange = { state.setRepeatType(it) },
	)
	InsetCard { ScheduleEditor(state) }
}

@Composable
private fun ColumnScope.DeviceList(
	devices: List<DeviceConfig>,
	state: AlarmEditorState,
) {
	// The chosen device is stored through setLabel, and the current choice is read back from
	// state.label.
	Selector(
		options = devices,
		selected = state.label,
		onSelect = { state.setLabel(it) },
	)
}
