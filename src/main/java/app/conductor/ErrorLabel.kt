/*
 * Shows an optional error message as one ellipsized line in the fail colour. When there is no
 * message it takes no space at all.
 */
package app.conductor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** Compact single-line error text; shows nothing when there is no message. */
@Composable
internal fun ErrorLabel(message: String?, modifier: Modifier = Modifier) {
    // A null message emits nothing, so no padding is reserved and callers can pass their current
    // error without checking it first.
    if (message == null) return
    // With soft wrap off and one line allowed, a long message stays on one line and ends in an
    // ellipsis.
    Text(
        message,
        modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
        color = ConductorChromeTokens.fail,
        fontSize = 11.sp,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}
