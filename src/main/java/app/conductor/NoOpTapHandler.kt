/*
 * Pointer-input handler that runs tap detection with an empty callback, so taps are recognized but
 * do nothing.
 */
package app.conductor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object NoOpTapHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = {})
}
