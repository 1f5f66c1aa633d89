/*
 * Shows a modal that edits a scenario node's name. RenameDialog keeps the edited text as local
 * state and recomputes the validation error on every recomposition. It also builds one submit
 * action, which both the Enter key in NameInput and the Rename button use. The dialog never closes
 * itself: the caller must react to onSubmit or onDismiss and stop composing it. kindLabel supplies
 * the noun in the title.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.uiId

/**
 * Centered modal overlay that renames `target`. Submit calls [onSubmit]
 * with the trimmed new name.
 *
 * [validate] receives a non-blank name that differs from the current one and
 * returns an error message to show under the field, or null when the name is
 * acceptable. By default every name is accepted.
 *
 * A tap on the backdrop dismisses; taps inside the panel are swallowed.
 * Submit only calls [onSubmit] when the value is non-blank, different from
 * the current name and has no error.
 */
@Composable
fun RenameDialog(
    target: ScenarioNode,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
    validate: (String) -> String? = { null },
) {
    // Keyed on target, so a different node resets the field to that node's current name; the same
    // node keeps any in-progress edits.
    var text by remember(target) { mutableStateOf(target.current) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the dialog first appears and not again if
    // target changes.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // validate sees the untrimmed text, so surrounding spaces reach it. Unchanged or blank text
    // skips validation entirely, which shows no error.
    val error = if (text.isNotBlank() && text != target.current) validate(text) else null

    // Trims before comparing. With current "Alpha", text " Alpha " does nothing, while "Beta "
    // calls onSubmit("Beta"). A non-null error blocks the call even though both triggers stay
    // enabled.
    val submit: () -> Unit = {
        if (text.isNotBlank() && text.trim() != target.current && error == null) {
            onSubmit(text.trim())
        }
    }

    // Turning off the platform default width lets the dialog content span the window, so the scrim
    // below can cover it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Full-window scrim; a tap on it dismisses the dialog.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
            contentAlignment = Alignment.Center,
        ) {
            // swallowTaps stops taps on the panel from reaching the scrim's tap detector, which
            // would otherwise dismiss the dialog on any click inside.
            Column(
                modifier = Modifier.uiId("flows.rename").width(420.dp)
                    .clip(RoundedCornerShape(8.dp)).background(ConductorChromeTokens.bg2)
                    .border(
                        1.dp, ConductorChromeTokens.borderStrong,
                        RoundedCornerShape(8.dp)
                    ).swallowTaps().padding(20.dp),
            ) {
                // The noun comes from kindLabel, so a Pipeline node reads "Rename scenario".
                Text(
                    text = "Rename ${kindLabel(target)}",
                    color = ConductorChromeTokens.text, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                // Enter runs the same gated submit as the Rename button, and Escape dismisses
                // without validating.
                NameInput(
                    value = text,
                    onValueChange = { text = it },
                    focusRequester = focus,
                    isError = error != null,
                    onEnter = submit,
                    onEscape = onDismiss,
                )
                // The spacer sits inside the check, so there is no extra gap when the name is
                // acceptable.
                if (error != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = error,
                        color = ConductorChromeTokens.fail, fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancel only calls onDismiss; the edited text is dropped and never validated.
                    GhostActionButton(label = "Cancel", onClick = onDismiss)
                    Spacer(Modifier.width(8.dp))
                    PrimaryActionButton(label = "Rename", onClick = submit)
                }
            }
        }
    }
}

/**
 * Fixes the field to full width with a "Name" placeholder and passes every other argument through
 * unchanged.
 */
@Composable
private fun NameInput(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    isError: Boolean,
    onEnter: () -> Unit,
    onEscape: () -> Unit,
) {
    TextInput(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        isError = isError,
        onEnter = onEnter,
        onEscape = onEscape,
        placeholder = "Name",
        focusRequester = focusRequester,
    )
}

/**
 * The when has no else branch, so a new ScenarioNode subtype will not compile until it gets a
 * label here. Some labels differ from the type names: Pipeline maps to "scenario" and Flow maps to
 * "unit".
 */
private fun kindLabel(target: ScenarioNode): String =
    when (target) {
        is ScenarioNode.Project -> "project"
        is ScenarioNode.Module -> "module"
        is ScenarioNode.Package -> "package"
        is ScenarioNode.Pipeline -> "scenario"
        is ScenarioNode.Chain -> "chain"
        is ScenarioNode.Flow -> "unit"
        is ScenarioNode.ScenarioFolder -> "folder"
    }
