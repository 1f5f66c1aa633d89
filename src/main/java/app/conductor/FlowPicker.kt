/*
 * Filters a list of picker items by a typed query and lets the user choose one, by keyboard or
 * click, inside a fixed-size modal dialog. The query and the highlighted index are remembered
 * state. The filtered list is recomputed whenever the items or the query change, and the highlight
 * is then clamped to the new list. Key events on the dialog move the highlight with wraparound or
 * pick the highlighted row, and each edit of the query resets the highlight to the first row.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.uiId

/**
 * A quick-pick search modal.
 * Keyboard-first: ⏎ picks the highlighted row, ↑↓ move the highlight, esc
 * dismisses. Substring match against each item's label and
 * sub, case-insensitive. Focused search row, hairline rows with an
 * optional teal glyph, and the `↑↓ navigate · ⏎ pick · esc cancel` foot line.
 *
 * @param items the list to filter and pick from.
 * @param onPick called with the chosen item.
 * @param onDismiss called when the dialog is dismissed.
 */
@Composable
fun FlowPicker(
    title: String,
    items: List<PickerItem>,
    onPick: (PickerItem) -> Unit,
    onDismiss: () -> Unit,
    placeholder: String = "Filter…",
    emptyText: String = "No matches",
) {
    // Holds the raw text as typed; it is trimmed and lowercased only when matching, so the input
    // field shows exactly what was entered.
    var query by remember { mutableStateOf("") }
    // Index into the filtered list, not into items, so the same number can point at a different
    // item after the query changes.
    var selected by remember { mutableStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so the effect runs once when the dialog first composes and moves focus to the
    // search input, letting typing go straight into the query.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Keyed on both items and query, so filtering reruns only when one of them changes; a
    // whitespace-only query such as "  " trims to empty and returns items unfiltered.
    val filtered = remember(items, query) {
        val q = query.trim().lowercase()
        // Example: query "Dep" becomes "dep" and keeps an item labelled "Deploy", or one whose sub
        // is "redeploy"; a null sub yields null, which the == true check treats as no match.
        if (q.isEmpty()) items else items.filter { item ->
            item.label.lowercase().contains(q) ||
                (item.sub?.lowercase()?.contains(q) == true)
        }
    }
    // Keep the highlight in range as the filtered list changes.
    LaunchedEffect(filtered) { selected = selected.coerceIn(0, (filtered.size - 1).coerceAtLeast(0)) }

    ModalDialog(
        modifier = Modifier.uiId("flows.picker"),
        width = 420.dp,
        height = 460.dp,
        onDismissRequest = onDismiss,
        onKeyEvent = { event ->
            when (event.key) {
                // With an empty list getOrNull returns null, so Enter picks nothing but still
                // returns true and consumes the key.
                Key.Enter -> { filtered.getOrNull(selected)?.let(onPick); true }
                // Wraps forward; with 3 rows, a highlight at 2 moves to 0. The isNotEmpty guard
                // keeps the modulo from dividing by zero.
                Key.DirectionDown -> { if (filtered.isNotEmpty()) selected = (selected + 1) % filtered.size; true }
                // Wraps backward; with 3 rows, a highlight at 0 moves to 2.
                Key.DirectionUp -> { if (filtered.isNotEmpty()) selected = if (selected == 0) filtered.size - 1 else selected - 1; true }
                else -> false
            }
        },
    ) {
        // Header — title + esc pill.
        Row(
            Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = ConductorChromeTokens.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Weighted spacer pushes the pill to the right edge of the header.
            Spacer(Modifier.weight(1f))
            // A static label; the handler above does not test for the escape key.
            Pill("esc", PillTone.Neutral)
        }
        HDivider()
        // Search row.
        Row(
            Modifier.fillMaxWidth().background(ConductorChromeTokens.bg1)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(ConductorIcons.search, tint = ConductorChromeTokens.textFaint, size = 11.dp)
            // Key capture lives on the enclosing ModalDialog.
            BareTextInput(
                value = query,
                onValueChange = { query = it; selected = 0 },
                placeholder = placeholder,
                focusRequester = focusRequester,
                modifier = Modifier.weight(1f),
            )
        }
        HDivider()
        // Result rows.
        Column(
            Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            // Shows the placeholder message, and the loop below then renders no rows because the
            // list is empty.
            if (filtered.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(emptyText, color = ConductorChromeTokens.textFaint, fontSize = 12.sp)
                }
            }
            // The row index i and selected both count positions in filtered, so exactly one row is
            // shaded while the list is non-empty.
            filtered.forEachIndexed { i, item ->
                val isSel = i == selected
                // Clicking calls onPick with that row's item directly, without first moving the
                // highlight to it.
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (isSel) ConductorChromeTokens.indigo.copy(alpha = 0.18f) else Color.Transparent)
                        .clickable { onPick(item) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The 14 dp glyph slot appears only when an icon is set, so labels of rows
                    // without one start at the left padding.
                    item.icon?.let {
                        Text(it, color = ConductorChromeTokens.teal, fontSize = 12.sp, modifier = Modifier.width(14.dp))
                    }
                    // Weight 1f lets the label column take the width left after the glyph.
                    Column(Modifier.weight(1f)) {
                        Text(item.label, color = ConductorChromeTokens.text, fontSize = 12.sp)
                        item.sub?.let {
                            Text(it, color = ConductorChromeTokens.textFaint, fontSize = 10.5.sp, fontFamily = AppFonts.mono)
                        }
                    }
                }
            }
        }
        HDivider()
        Row(
            Modifier.fillMaxWidth().background(ConductorChromeTokens.bg2)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Static hint text, not derived from the key handler.
            Text("↑↓ navigate · ⏎ pick · esc cancel", color = ConductorChromeTokens.textFaint, fontSize = 10.5.sp, fontFamily = AppFonts.mono)
        }
    }
}
