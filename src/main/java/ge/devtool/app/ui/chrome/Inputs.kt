/*
 * Provides the chrome's text fields. TextInput draws a framed 32 dp box and puts a BareTextInput
 * inside it, passing onEnter and onEscape on as onSubmit and onCancel. BareTextInput wraps
 * BasicTextField. Its preview key handler catches Enter and Escape before the field does, and its
 * decoration box draws the placeholder under the text. The caller owns the text: value is shown as
 * given, and edits arrive only through onValueChange, so the caller must store them and pass them
 * back.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts

/**
 * A text field with no frame of its own: the text, and [placeholder] in textFaint while it is
 * empty. Enter calls [onSubmit] and Escape calls [onCancel], each only when given; the field never
 * sees those keys then. Enter acts on its key press, or on its release with [submitOnKeyUp].
 */
@Composable
fun BareTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    fontSize: TextUnit = 13.sp,
    singleLine: Boolean = true,
    monospace: Boolean = false,
    accessibilityLabel: String? = null,
    submitOnKeyUp: Boolean = false,
    onSubmit: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
) {
    // The text and the placeholder share this style, so the placeholder uses the same size and
    // family. A null fontFamily leaves the default font.
    val style = TextStyle(
        color = ConductorChromeTokens.text,
        fontSize = fontSize,
        fontFamily = if (monospace) AppFonts.mono else null,
    )
    // Chooses which half of the Enter press calls onSubmit. Both halves are still consumed below.
    // For example, with submitOnKeyUp the KeyDown is swallowed with no action and the KeyUp
    // submits.
    val enterOn = if (submitOnKeyUp) KeyEventType.KeyUp else KeyEventType.KeyDown
    BasicTextField(
        value,
        onValueChange,
        modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onPreviewKeyEvent { event ->
                when {
                    // This branch matches every Enter event, KeyDown and KeyUp alike, and returns
                    // true for each. The field therefore never gets Enter, even when it is
                    // multi-line, as long as onSubmit is set.
                    event.key == Key.Enter && onSubmit != null -> {
                        // Only the event type picked by enterOn submits, so a single press calls
                        // onSubmit once.
                        if (event.type == enterOn) onSubmit()
                        true
                    }
                    // Escape acts on KeyDown only, but its KeyUp is also consumed, so nothing
                    // behind the field sees half of the press.
                    event.key == Key.Escape && onCancel != null -> {
                        if (event.type == KeyEventType.KeyDown) onCancel()
                        true
                    }
                    else -> false
                }
            }
            .semantics { if (accessibilityLabel != null) contentDescription = accessibilityLabel },
        textStyle = style,
        singleLine = singleLine,
        cursorBrush = SolidColor(ConductorChromeTokens.accent),
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn inside the same Box before field(), so it sits behind
                // the field's text. It shows only while value is empty. maxLines = 1 stops a long
                // placeholder from making the field taller.
                if (value.isEmpty()) Text(placeholder, style = style.copy(color = ConductorChromeTokens.textFaint), maxLines = 1)
                field()
            }
        },
    )
}

/**
 * A framed one-line field on bg1. [isError] turns its border to the fail colour; Enter calls
 * [onEnter] and Escape [onEscape] when given.
 */
@Composable
fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    mono: Boolean = false,
    isError: Boolean = false,
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
) {
    // The border is the fail colour while isError is set, otherwise borderStrong.
    val line = if (isError) ConductorChromeTokens.fail else ConductorChromeTokens.borderStrong
    // The order of the modifiers matters. clip comes before background so the fill follows the
    // rounded shape. The border uses the same shape. padding comes last, so it insets only the
    // inner field and not the frame.
    Box(
        modifier
            .height(32.dp)
            .clip(ConductorChromeTokens.shape)
            .background(ConductorChromeTokens.bg1)
            .border(1.dp, line, ConductorChromeTokens.shape)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The inner field fills the padded width and keeps BareTextInput's defaults: single line
        // and 13 sp. mono picks the monospace family.
        BareTextInput(
            value,
            onValueChange,
            Modifier.fillMaxWidth(),
            placeholder,
            monospace = mono,
            onSubmit = onEnter,
            onCancel = onEscape,
            focusRequester = focusRequester,
        )
    }
}
