package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Pill

/**
 * Name modal for a new page of [template]'s kind. The field starts from [value]; Enter hands the
 * trimmed name to [onValueChange] when it is non-blank and [validate] finds no error. Escape or a
 * tap on the backdrop dismisses.
 */
@Composable
internal fun NewPageDialog(
    template: NewPageTemplate,
    modifier: Modifier,
    value: String?,
    validate: (String) -> String?,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(value.orEmpty()) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    val error = if (name.isBlank()) null else validate(name.trim())

    ModalDialog(
        width = 460.dp,
        height = 320.dp,
        modifier = modifier,
        onDismissRequest = onDismiss,
        onKeyEvent = { ev ->
            if (ev.key != Key.Enter) false
            else { if (name.isNotBlank() && error == null) onValueChange(name.trim()); true }
        },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(template.title, color = ConductorChromeTokens.text, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
            Pill(template.kind, template.tone)
        }
        HDivider()
        Box(Modifier.fillMaxWidth().padding(12.dp)) {
            BareTextInput(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = template.placeholder,
                singleLine = true,
                fontSize = 14.sp,
                focusRequester = focus,
            )
        }
        ErrorLabel(error)
        HDivider()
        Text(
            "⏎ create · esc cancel",
            Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2).padding(horizontal = 12.dp, vertical = 6.dp),
            color = ConductorChromeTokens.textFaint,
            fontSize = 10.5.sp,
            fontFamily = AppFonts.mono,
        )
    }
}
