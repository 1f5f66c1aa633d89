/*
 * Shows a modal dialog where the user types a name for an inline unit, then hands the trimmed text
 * to the caller. The typed text lives in one remembered state value, and the submit check is
 * recomputed from it on every recomposition. The card's key handler and the backdrop's tap handler
 * call the same submit and dismiss paths. Closing after a submit is left to the caller: submit
 * only invokes onSubmit.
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.uiId

/**
 * Dialog for naming an inline unit attached to [parent].
 * [initialName] prefills the field; Enter submits the trimmed name,
 * Escape or a tap on the backdrop dismisses.
 */
@Composable
fun InlineUnitDialog(
    parent: String,
    initialName: String = "",
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Because remember has no key, the field is seeded from initialName only on first composition;
    // a later change to initialName while the dialog is shown does not reset the text.
    var name by remember { mutableStateOf(initialName) }
    val focus = remember { FocusRequester() }
    // Keying the effect on Unit runs it once per dialog instance, so focus moves into the field
    // when the dialog opens but is not pulled back on recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Whitespace-only input is rejected: "   " trims to empty, so canSubmit is false, while "
    // Setup " passes and is submitted as "Setup".
    val canSubmit = name.trim().isNotEmpty()
    // When the name is blank, submit does nothing, so Enter on an empty field leaves the dialog
    // open.
    fun submit() { if (canSubmit) onSubmit(name.trim()) }

    // Turning off the platform default width lets the content fill the window, so the scrim covers
    // the whole screen and the card keeps its fixed 460dp width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Backdrop: full-screen translucent scrim with the card near the top.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
            contentAlignment = Alignment.TopCenter,
        ) {
            // The key handler is on the card, which contains the text field, so in the preview
            // pass it sees keys before the field does.
            Column(
                modifier = Modifier
                    .padding(top = 140.dp)
                    .uiId("scenario.inlineName")
                    .width(460.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(ConductorChromeTokens.bg1)
                    .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(6.dp))
                    .swallowTaps()
                    .onPreviewKeyEvent { ev ->
                        if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Key-up events and all other keys return false, so ordinary typing still
                        // reaches the text field.
                        when (ev.key) { Key.Escape -> { onDismiss(); true }
                                        // Enter is reported as handled even when submit does
                                        // nothing, so it never reaches the field.
                                        Key.Enter -> { submit(); true }
                                        else -> false }
                    },
            ) {
                // title strip
                Row(
                    modifier = Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2)
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The title depends on initialName, not on the current text, so a prefilled
                    // dialog reads "Rename inline unit" for as long as it is open.
                    Text(
                        if (initialName.isEmpty()) "New inline unit" else "Rename inline unit",
                        color = ConductorChromeTokens.text,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Pill("inline", PillTone.Neutral)
                    // The weight makes this label take only the width the title and pill leave
                    // over, so a long parent name is cut off with an ellipsis instead of pushing
                    // them aside.
                    Text(
                        "· attached to $parent",
                        modifier = Modifier.weight(1f),
                        color = ConductorChromeTokens.textFaint,
                        fontSize = 10.5.sp,
                        fontFamily = AppFonts.mono,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                HDivider()
                // name field
                Box(
                    modifier = Modifier.fillMaxWidth().background(ConductorChromeTokens.bg1)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Passing the shared FocusRequester ties this field to the focus request made
                    // on open.
                    BareTextInput(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Name (e.g. \"Pre-payment setup\")",
                        singleLine = true,
                        fontSize = 14.sp,
                        focusRequester = focus,
                    )
                }
                HDivider()
                // hint strip
                Row(
                    modifier = Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weight lets this note shrink and ellipsize first when space is short.
                    Text(
                        "Not listed in the Units tree",
                        modifier = Modifier.weight(1f),
                        color = ConductorChromeTokens.textFaint,
                        fontSize = 10.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(12.dp))
                    // With softWrap off and no weight, the shortcut hint keeps its full width on
                    // one line, while the note to its left gives up space.
                    Text(
                        "⏎ create · esc cancel",
                        color = ConductorChromeTokens.textFaint,
                        fontSize = 10.5.sp,
                        fontFamily = AppFonts.mono,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
