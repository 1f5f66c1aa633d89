/*
 * Displays caller content in a rounded, bordered panel inside a Dialog that covers the window with
 * a dimmed scrim. Three paths lead to onDismissRequest: the Dialog's own dismiss request, a tap on
 * the scrim, and an Escape key-down inside the panel. Every other key-down is offered to
 * onKeyEvent. The panel sits 120dp below the top unless centered is true.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.swallowTaps

@Composable
fun ModalDialog(
    width: Dp,
    height: Dp,
    modifier: Modifier,
    onDismissRequest: () -> Unit,
    onKeyEvent: (KeyEvent) -> Boolean = { false },
    centered: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Turning off the platform default width lets the scrim fill the whole window instead of a
    // platform-sized box.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Dimmed scrim; a tap outside the panel dismisses the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismissRequest() }) },
            contentAlignment = if (centered) Alignment.Center else Alignment.TopCenter,
        ) {
            // The top offset comes before the caller's modifier, so it lies outside the panel's
            // background and border. Height is only capped, so a short panel shrinks to fit its
            // content.
            Column(
                modifier = Modifier
                    .padding(top = if (centered) 0.dp else 120.dp)
                    .then(modifier)
                    .width(width)
                    .heightIn(max = height)
                    .clip(RoundedCornerShape(6.dp))
                    .background(ConductorChromeTokens.bg1)
                    .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(6.dp))
                    .swallowTaps()
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) false
                        else if (event.key == Key.Escape) {
                            // Preview handlers see a key before the focused child does. Returning
                            // true after dismissing keeps Escape from reaching the content.
                            onDismissRequest()
                            true
                        } else {
                            // The value onKeyEvent returns decides whether the key still reaches
                            // the content. The default returns false, so the key passes through.
                            onKeyEvent(event)
                        }
                    },
            ) {
                content()
            }
        }
    }
}
