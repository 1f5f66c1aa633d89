/*
 * Pointer-input handler that calls the stored onDismissRequest for each detected tap, the same as
 * the scrim's inline tap handler in ModalDialog.
 */
package app.conductor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapDismissHandler(val onDismissRequest: () -> Unit) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(onTap = { onDismissRequest() })
}
