/*
 * Small Modifier extensions shared by the chrome: a test tag, tap swallowing, Escape-to-dismiss,
 * and the fill and shadow of glass sheets. Each one appends a single modifier to the receiver
 * chain, so they stack in the order they are applied.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.conductor.NoOpTapHandler

/** Names the element for tests. */
fun Modifier.uiId(id: String): Modifier = testTag(id)

/** Consumes taps, so they don't reach what lies beneath (e.g. a dismissing scrim). */
fun Modifier.swallowTaps(): Modifier = pointerInput(Unit, NoOpTapHandler)

/**
 * Escape calls [onDismiss]. With [preview] the key is caught before the focused element sees it;
 * without, only when the focused element leaves it unhandled.
 */
fun Modifier.escapeToDismiss(preview: Boolean, onDismiss: () -> Unit): Modifier {
    // One handler serves both attachment modes. It reacts only to an Escape KeyDown and returns
    // true to consume it, so no other handler acts on the same press. Other keys, and Escape's
    // KeyUp, return false and travel on.
    val handler = { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            onDismiss()
            true
        } else {
            false
        }
    }
    // onPreviewKeyEvent runs as the event travels from the root down to the focused element.
    // onKeyEvent runs as it bubbles back up, after the focused element has declined it.
    return if (preview) onPreviewKeyEvent(handler) else onKeyEvent(handler)
}

/** The translucent fill of a glass sheet. */
fun Modifier.frostedGlassFill(): Modifier = background(ConductorChromeTokens.bg1.copy(alpha = 0.86f))

/** The shadow that lifts a glass sheet off the scrim. */
fun Modifier.glassLift(shape: Shape): Modifier = shadow(24.dp, shape)
