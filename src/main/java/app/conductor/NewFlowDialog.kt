/*
 * Shows a modal for naming a new flow and reports the chosen name, package and module through
 * onCreate. showNewFlowDialog owns the typed text, finds the package and module, and works out the
 * slug, the conflict message and whether creation is allowed on every recomposition. It passes
 * these values into DialogContent, which draws the card and handles keys. DialogContent only calls
 * onCreate or onDismiss and never changes the parent's state except through setText.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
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
 * "New flow" dialog: top-anchored card with an autofocused name field,
 * a target preview ("→ {package}/{slug}.ds"), an inline conflict error,
 * a ⌘N pill and an ⏎/esc footer.
 *
 * When [moduleId] is not given, the module of the package chosen by
 * [packageId] is used instead.
 */
@Composable
fun showNewFlowDialog(
    appState: ConductorState,
    onCreate: (NewFlowResult) -> Unit,
    onDismiss: () -> Unit,
    packageId: String? = null,
    moduleId: String? = null,
) {
    // The typed text lives here and reaches DialogContent as a value plus its setter, so each
    // keystroke recomposes this function and recomputes the slug, conflict and canCreate.
    val (text, setText) = remember { mutableStateOf("") }

    // Look up the chosen package; an explicit module wins over the
    // package's own module.
    val pkg = remember(appState, packageId) {
        // Null when packageId is null or when no package in appState has that id. Recomputed only
        // when appState or packageId changes.
        packageId?.let { id -> appState.packages.firstOrNull { it.id == id } }
    }
    // An explicit moduleId takes precedence over the package's module. If both are absent the
    // module stays null.
    val resolvedModule = moduleId ?: pkg?.moduleId

    // Remembered per text, so the regex runs only when the name changes. For example, "My Flow!"
    // becomes "my_flow" and the fileName is "my_flow.ds".
    val slug = remember(text) { toSlug(text) }
    // A name that is empty or has no ASCII letters or digits gives an empty slug and falls back to
    // "untitled.ds".
    val fileName = if (slug.isEmpty()) "untitled.ds" else "$slug.ds"

    // Conflict resolves against the target package or module; creation
    // depends on the name and that conflict.
    val targetPrefix = pkg?.name?.lowercase()?.let { "$it/" } ?: ""
    // Recomputed on every recomposition rather than remembered, so it always matches the current
    // text and appState.
    val conflict = NameValidator.resolveUnitConflict(appState, resolvedModule, packageId, text)
    // canCreate is exactly what needsDefaultFolder returns for the current text and conflict. It
    // gates both submit and the bright colour of the preview.
    val canCreate = NameValidator.needsDefaultFolder(text, conflict)

    // Focus the name field on open.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the dialog enters composition, not on each
    // keystroke.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Turning off the platform default width lets the content fill the window, which the
    // full-screen scrim Box below relies on.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        DialogContent(
            onDismiss = onDismiss,
            canCreate = canCreate,
            onCreate = onCreate,
            packageId = packageId,
            resolvedModule = resolvedModule,
            text = text,
            setText = setText,
            conflict = conflict,
            targetPrefix = targetPrefix,
            focus = focus,
            fileName = fileName,
        )
    }
}

/**
 * The dialog body. The key handler reads the current canCreate/text so
 * ⏎/esc act on the latest state.
 */
@Composable
private fun DialogContent(
    onDismiss: () -> Unit,
    canCreate: Boolean,
    onCreate: (NewFlowResult) -> Unit,
    packageId: String?,
    resolvedModule: String?,
    text: String,
    setText: (String) -> Unit,
    conflict: String?,
    targetPrefix: String,
    focus: FocusRequester,
    fileName: String,
) {
    // Does nothing unless canCreate is true. The name is sent trimmed but not slugged, together
    // with the package and module resolved earlier.
    fun submit() {
        if (!canCreate) return
        onCreate(NewFlowResult(name = text.trim(), packageId = packageId, moduleId = resolvedModule))
    }

    // Handles only KeyDown, so key-up events pass through. Escape and Enter are consumed even when
    // submit returns early, and the handler fires only while focus is inside the card.
    val onKey: (KeyEvent) -> Boolean = { ev ->
        if (ev.type != KeyEventType.KeyDown) false else when (ev.key) {
            Key.Escape -> { onDismiss(); true }
            Key.Enter -> { submit(); true }
            else -> false
        }
    }

    // A dimmed backdrop fills the dialog window with the card anchored top-centre. A tap on the
    // backdrop dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
        contentAlignment = Alignment.TopCenter,
    ) {
        // The card is 380dp wide and sits 140dp from the top. Because clip comes before
        // background, the fill follows the 6dp rounded corners.
        Column(
            modifier = Modifier
                .padding(top = 140.dp)
                .uiId("flows.newFlow")
                .width(380.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(ConductorChromeTokens.bg1)
                .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(6.dp))
                .swallowTaps()
                .onPreviewKeyEvent(onKey)
        ) {
            // Head
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ConductorChromeTokens.bg2)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "New flow",
                    color = ConductorChromeTokens.text,
                    fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold
                )
                // The package hint appears in the header only when a package was found, because
                // targetPrefix is empty otherwise.
                if (targetPrefix.isNotEmpty()) {
                    Text(
                        "\u00b7 $targetPrefix", color = ConductorChromeTokens.textFaint,
                        fontSize = 10.5.sp, fontFamily = AppFonts.mono
                    )
                }
                Spacer(Modifier.weight(1f))
                // The ⌘N pill is only a label here; no shortcut is wired to it in this file.
                Pill("\u2318N", PillTone.Neutral)
            }
            HDivider()

            // Body
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ConductorChromeTokens.bg1)
                    .padding(horizontal = 12.dp, vertical = 12.dp)
            ) {
                BareTextInput(
                    value = text, onValueChange = setText,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Name", singleLine = true, fontSize = 14.sp,
                    focusRequester = focus
                )
            }
            // Error row
            ErrorLabel(conflict)

            HDivider()

            // Target preview
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ConductorChromeTokens.bg2)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "\u2192 ", color = ConductorChromeTokens.textFaint,
                    fontSize = 10.5.sp, fontFamily = AppFonts.mono
                )
                // For package "Core" and text "My Flow", this shows "core/my_flow.ds". The text is
                // dimmed whenever canCreate is false.
                Text(
                    "$targetPrefix$fileName",
                    color = if (canCreate)
                        ConductorChromeTokens.text
                    else
                        ConductorChromeTokens.textFaint,
                    fontSize = 10.5.sp, fontFamily = AppFonts.mono
                )
                Spacer(Modifier.weight(1f))
                // Only a hint; the real Enter and Escape handling lives in onKey.
                Text(
                    "\u23ce create \u00b7 esc cancel",
                    color = ConductorChromeTokens.textFaint,
                    fontSize = 10.5.sp, fontFamily = AppFonts.mono
                )
            }
        }
    }
}

/**
 * Lowercases the string, turns each run of characters outside a-z and 0-9 into a single
 * underscore, strips leading and trailing underscores, then keeps at most 48 characters. For
 * example, "  Hello, World  " becomes "hello_world". Since the cut comes after the trim, a slug
 * cut right after an underscore keeps it at the end.
 */
private fun toSlug(s: String): String =
    s.lowercase()
        .replace(Regex("[^a-z0-9]+"), "_")
        .trim('_')
        .take(48)
