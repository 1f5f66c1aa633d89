/*
 * Two palette composables turn searchable items into a list of PaletteEntry rows with a
 * highlighted index, driven by arrow keys, Enter and clicks. CommandPalette builds its rows from
 * the EditorViewModel's pipelines, chains and flow summaries plus the given commands, then opens
 * the chosen entry through the view model before closing. renderPalette builds rows from a
 * ConductorState through filterItems, shows them inside a Dialog and hands each choice to the
 * caller's callbacks; Shift on a flow runs it instead. Both handle keys in the preview pass on the
 * card, reset the highlight to 0 whenever the query changes and scroll the list to keep the
 * highlighted row visible.
 */
package app.conductor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.InsetCards
import ge.devtool.app.ui.chrome.BareTextInput
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.swallowTaps
import ge.devtool.app.ui.chrome.uiId

/**
 * Command palette — single search box filtering chains, flows and
 * pipelines, arrow-key navigation, Enter navigates, Shift+Enter also jumps to
 * the Inspector, Esc closes.
 */
@Composable
fun CommandPalette(
    vm: EditorViewModel,
    onClose: () -> Unit,
    onJumpInspector: () -> Unit,
    commands: List<PaletteCommand> = emptyList(),
) {
    // The query text and the highlighted row index are remembered, so they survive recomposition.
    var query by remember { mutableStateOf("") }
    var index by remember { mutableStateOf(0) }

    // The query is lowercased once here, and hit lowercases each candidate, so the match ignores
    // case; an empty query matches everything, for example "pay" matches "Payments".
    val q = query.lowercase()
    fun hit(s: String) = q.isEmpty() || s.lowercase().contains(q)

    // Flat result model: navigation entries first, then quick commands.
    val items: List<PaletteEntry> = remember(vm.chains, vm.flowSummaries, vm.pipelines, commands, q) {
        // Rows are appended in this order: pipeline domains, chains, flows, then commands.
        val out = mutableListOf<PaletteEntry>()
        // Each domain matches when "pipeline <domain>" contains the query, so typing "pipeline"
        // lists every domain. A domain with no ids is skipped by return@forEach; otherwise its row
        // opens the first id.
        FlowShape.groupByDomain(vm.pipelines).forEach { (domain, ids) ->
            if (hit("pipeline $domain")) out += PaletteEntry.PipelineItem("$domain — ${ids.size} ${ids.size.plural("flow")}", "Pipeline", ids.firstOrNull() ?: return@forEach)
        }
        // Chains match on name only, and the subtitle is the lowercased name followed by ".chain".
        vm.chains.filter { hit(it.name) }.forEach { out += PaletteEntry.ChainItem(it.name, "Chain · ${it.name.lowercase()}.chain", it.id) }
        // A flow matches on its name or on its display domain, so searching for a domain also
        // lists that domain's flows.
        vm.flowSummaries.filter { hit(it.name) || hit(FlowShape.displayDomain(it.id)) }
            .forEach { out += PaletteEntry.FlowItem(it.name, "Flow · ${FlowShape.displayDomain(it.id)}", it.id) }
        // Commands match on label, and the command's hint becomes the row subtitle.
        commands.filter { hit(it.label) }.forEach { out += PaletteEntry.CommandItem(it.label, it.hint, it.action) }
        out
    }
    // The index is clamped on every recomposition so it stays in range when results shrink: index
    // 4 with 2 results becomes 1, and an empty list gives the range 0..0 and index 0.
    index = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    // The list scrolls to keep the highlighted row in view.
    val listState = rememberLazyListState()
    // The effect restarts on each index change; the range check avoids scrolling when the list is
    // empty.
    LaunchedEffect(index) { if (index in items.indices) listState.scrollToItem(index) }

    // Runs an entry in a fixed order: open the target or run the action, jump to the Inspector if
    // asked, then close the palette.
    fun run(item: PaletteEntry, jumpInspector: Boolean) {
        when (item) {
            is PaletteEntry.PipelineItem -> vm.openPipeline(item.pipelineId)
            is PaletteEntry.ChainItem -> vm.openChain(item.chainId)
            is PaletteEntry.FlowItem -> vm.openFlowAuto(item.flowId)
            is PaletteEntry.CommandItem -> item.action()
        }
        if (jumpInspector) onJumpInspector()
        onClose()
    }

    // The scrim covers the window, and a tap anywhere on it closes the palette.
    Box(
        Modifier.fillMaxSize().background(Color(0, 0, 0, 130)).pointerInput(Unit) { detectTapGestures { onClose() } },
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.padding(top = 90.dp).width(600.dp)
                .shadow(24.dp, C.r(14), clip = false)
                .clip(C.r(14))
                .background(C.shell)
                .border(1.dp, C.line, C.r(14))
                .swallowTaps()
                // Handled in the preview pass so keys reach the palette before
                // the focused element can consume them.
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes the key; unhandled keys return false and pass on to
                    // the focused element.
                    when (event.key) {
                        Key.Escape -> {
                            onClose()
                            true
                        }
                        Key.DirectionDown -> {
                            // Down wraps around: with 3 rows, index 2 moves to 0.
                            if (items.isNotEmpty()) index = (index + 1) % items.size
                            true
                        }
                        Key.DirectionUp -> {
                            // Up wraps the other way: index 0 moves to the last row.
                            if (items.isNotEmpty()) index = if (index == 0) items.size - 1 else index - 1
                            true
                        }
                        Key.Enter, Key.NumPadEnter -> {
                            // Shift decides whether the Inspector jump runs; Enter is consumed
                            // even when there is no row.
                            items.getOrNull(index)?.let { run(it, event.isShiftPressed) }
                            true
                        }
                        else -> false
                    }
                },
        ) {
            // Editing the query sets the index to 0, so the highlight starts at the top of the new
            // results.
            BasicTextField(
                value = query,
                onValueChange = { query = it; index = 0 },
                singleLine = true,
                textStyle = TextStyle(color = C.ink, fontSize = C.ui(12).sp, fontFamily = C.ui),
                cursorBrush = SolidColor(C.accent),
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Ic("search", C.s(10), C.inkDim)
                        Spacer(Modifier.width(C.s(6)))
                        // The placeholder shares a box with the inner field and is drawn only
                        // while the query is empty.
                        Box(Modifier.weight(1f, fill = true)) {
                            if (query.isEmpty()) Text("Type to search · Enter open · ⇧Enter and inspect", color = C.inkDim, fontSize = C.ui(12).sp, fontFamily = C.ui)
                            inner()
                        }
                    }
                },
            )
            HorizontalDivider(color = C.line)
            Column(Modifier.padding(5.dp)) {
                // With no matches, a message replaces the list.
                if (items.isEmpty()) {
                    Text("No matches.", color = C.inkDim, fontSize = C.ui(11).sp, fontFamily = C.ui, modifier = Modifier.padding(10.dp))
                } else {
                    // The key joins position and label, so rows with the same label, such as two
                    // chains with one name, still get distinct keys.
                    LazyColumn(Modifier.heightIn(max = 360.dp), state = listState) { itemsIndexed(items, key = { i, it -> "$i:${it.label}" }) { i, item ->
                        val on = i == index
                        Row(Modifier.fillMaxWidth().clip(C.r(5)).background(if (on) C.acSoft else Color.Transparent)
                            .clickable { run(item, false) }.padding(horizontal = 9.dp, vertical = 7.dp)) {
                            // The icon depends on the entry kind; flow icons keep the faint color
                            // even when highlighted.
                            when (item) {
                                is PaletteEntry.PipelineItem -> Ic("map", C.s(9), if (on) C.accent2 else C.inkFaint)
                                is PaletteEntry.ChainItem -> Ic("link", C.s(9), if (on) C.accent else C.inkFaint)
                                is PaletteEntry.FlowItem -> Ic("file", C.s(9), C.inkFaint)
                                is PaletteEntry.CommandItem -> Ic("cmd", C.s(9), if (on) C.good else C.inkFaint)
                            }
                            Spacer(Modifier.width(C.s(8)))
                            Column(Modifier.weight(1f)) {
                                Text(item.label, color = if (on) C.ink else C.inkSoft, fontSize = C.ui(10).sp, fontFamily = C.ui, maxLines = 1)
                                // A null subtitle becomes empty text, so every row keeps its
                                // second line.
                                Text(item.sub ?: "", color = C.inkDim, fontSize = C.ui(9).sp, fontFamily = C.ui, maxLines = 1)
                            }
                            // Only the highlighted row shows the Enter glyph, plus an icon that
                            // tells commands apart from navigation entries.
                            if (on) {
                                Text("↩", color = C.accent, fontSize = C.ui(8).sp, fontFamily = C.ui)
                                Ic(if (item is PaletteEntry.CommandItem) "bolt" else "external", C.s(8), C.accent)
                            }
                        }
                    } }
                }
            }
            // The key hints are fixed text and do not change with the selection.
            Text("↑↓ navigate · ↩ open · ⇧↩ and inspect · esc close", color = C.inkFaint, fontSize = C.ui(9).sp, fontFamily = C.ui, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp))
        }
    }
}

/**
 * Command palette: a centered overlay over a full-window scrim.
 *
 * `#` narrows to flows, `>` to commands, plain text searches everything.
 * Enter opens the selected item, shift+enter runs a selected flow. Escape and
 * a click on the scrim dismiss.
 */
@Composable
fun renderPalette(
    conductor: ConductorState,
    onDismiss: () -> Unit,
    onFlow: (String) -> Unit,
    onPipeline: (String) -> Unit,
    onChain: (String) -> Unit,
    onRun: (String) -> Unit,
    commands: List<PaletteCommand> = emptyList(),
) {
    var query by remember { mutableStateOf("") }
    var index by remember { mutableStateOf(0) }
    // Focus is requested once after the first composition, so typing goes straight into the search
    // input.
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Recomputed only when the query, the state lists or the commands change; at most 60 results
    // are kept.
    val items = remember(query, conductor.flows, conductor.pipelines, conductor.chains, commands) {
        filterItems(query, conductor, commands).take(60)
    }

    // Clamps the highlight after the result list changes: index 7 with 3 results becomes 2, and an
    // empty list leaves 0.
    LaunchedEffect(items) { index = index.coerceIn(0, (items.size - 1).coerceAtLeast(0)) }
    // The effect is keyed on the list size as well, so scrolling runs again when results change
    // length at the same index.
    LaunchedEffect(index, items.size) {
        if (index in items.indices) listState.scrollToItem(index)
    }
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Dispatches each kind to its callback, or runs the command's action, and then dismisses.
    fun run(item: PaletteEntry) {
        when (item) {
            is PaletteEntry.FlowItem -> onFlow(item.flowId)
            is PaletteEntry.PipelineItem -> onPipeline(item.pipelineId)
            is PaletteEntry.ChainItem -> onChain(item.chainId)
            is PaletteEntry.CommandItem -> item.action()
        }
        onDismiss()
    }

    // Shift on a flow runs it instead of opening it.
    val activate = { item: PaletteEntry, shift: Boolean ->
        if (shift && item is PaletteEntry.FlowItem) {
            // A Shift activation on anything other than a flow falls through to run, so it opens
            // normally.
            onRun(item.flowId)
            onDismiss()
        } else run(item)
    }

    // usePlatformDefaultWidth = false lets the dialog content fill the window, so the scrim Box
    // can cover it and center the card itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Tapping the dimmed backdrop dismisses, just like the dialog's own dismiss request.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                Modifier.padding(top = 100.dp).uiId("shell.palette").width(620.dp)
                    .clip(RoundedCornerShape(InsetCards.radius))
                    .background(ConductorChromeTokens.bg2)
                    .border(1.dp, ConductorChromeTokens.borderStrong, RoundedCornerShape(InsetCards.radius))
                    .swallowTaps()
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        when (event.key) {
                            Key.Escape -> { onDismiss(); true }
                            // Down stops at the last row instead of wrapping: with 3 rows, index 2
                            // stays 2; with no rows the bound is 0.
                            Key.DirectionDown ->
                                { index = (index + 1).coerceAtMost((items.size - 1).coerceAtLeast(0)); true }
                            // Up stops at the first row.
                            Key.DirectionUp -> { index = (index - 1).coerceAtLeast(0); true }
                            Key.Enter, Key.NumPadEnter -> {
                                val item = items.getOrNull(index)
                                // With no highlighted row, Enter returns false and is left
                                // unconsumed.
                                if (item == null) false
                                else {
                                    activate(item, event.isShiftPressed)
                                    true
                                }
                            }
                            else -> false
                        }
                    },
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(ConductorIcons.search, null, 14.dp, ConductorChromeTokens.textMuted)
                    // Typing resets the highlight to the first result; the focus requester from
                    // above is attached here.
                    BareTextInput(
                        query, { query = it; index = 0 },
                        Modifier.weight(1f), "Run a flow, command, or jump to…",
                        fontSize = 14.sp, focusRequester = focus,
                    )
                    Pill("esc", PillTone.Muted)
                }
                HDivider()
                if (items.isEmpty()) {
                    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                        Text("No results", color = ConductorChromeTokens.textFaint, fontSize = 12.sp)
                    }
                } else {
                    LazyColumn(
                        Modifier.heightIn(max = 360.dp).padding(vertical = 6.dp),
                        state = listState,
                    ) {
                        // Rows have no explicit key, so they are keyed by position, and clicking a
                        // row always opens it even when it is a flow.
                        itemsIndexed(items) { i, item ->
                            paletteRow(item, selected = i == index) { run(item) }
                        }
                    }
                }
                HDivider()
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    paletteHint("↑↓ navigate")
                    paletteHint("↵ open")
                    // The run hint appears only while the highlighted row is a flow, because only
                    // flows react to Shift+Enter.
                    if (items.getOrNull(index) is PaletteEntry.FlowItem) paletteHint("⇧↵ run")
                    Spacer(Modifier.weight(1f))
                    paletteHint("type # for flows · > for commands")
                }
            }
        }
    }
}

@Composable
private fun paletteRow(item: PaletteEntry, selected: Boolean, onClick: () -> Unit) {
    val bg = if (selected) ConductorChromeTokens.bg3 else Color.Transparent
    Row(
        Modifier.fillMaxWidth().background(bg).clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unselected rows get a transparent spacer of the same width, so labels stay aligned when
        // the indicator bar appears.
        if (selected) Box(Modifier.width(2.dp).height(20.dp).background(ConductorChromeTokens.indigo))
        else Spacer(Modifier.width(2.dp))
        when (item) {
            is PaletteEntry.FlowItem -> Icon(ConductorIcons.flow, null, 13.dp, ConductorChromeTokens.accent)
            is PaletteEntry.PipelineItem -> Icon(ConductorIcons.pipeline, null, 13.dp, ConductorChromeTokens.indigo)
            is PaletteEntry.ChainItem -> Icon(ConductorIcons.chain, null, 13.dp, ConductorChromeTokens.teal)
            is PaletteEntry.CommandItem -> Icon(ConductorIcons.bolt, null, 13.dp, ConductorChromeTokens.indigo)
        }
        Text(item.label, modifier = Modifier.weight(1f), color = ConductorChromeTokens.text, fontSize = 13.sp)
        // A row with no subtitle shows nothing in that place.
        item.sub?.let { Text(it, color = ConductorChromeTokens.textMuted, fontSize = 11.sp) }
        if (selected) Pill("↵", PillTone.Indigo)
    }
}

@Composable
private fun paletteHint(s: String) {
    // Hints use the monospace app font at a smaller size than row text.
    Text(s, color = ConductorChromeTokens.textMuted, fontSize = 10.5.sp, fontFamily = AppFonts.mono)
}

/** `#` → flows, `>` → commands, else searches everything. */
private fun filterItems(query: String, s: ConductorState, commands: List<PaletteCommand>): List<PaletteEntry> {
    // The query is trimmed first, so leading spaces do not hide a prefix.
    val q = query.trim()
    val onlyFlows = q.startsWith("#")
    val onlyCommands = q.startsWith(">")
    // Strips the prefix and the spaces after it: "# pay" gives the needle "pay" with onlyFlows
    // set. Both prefixes are removed in turn, so "#>x" gives "x" and still means flows only.
    val needle = q.removePrefix("#").removePrefix(">").trim()

    // Every flow row gets the same "unit" subtitle.
    val flows = s.flows.map { PaletteEntry.FlowItem(it.label, "unit", it.id) }
    val pipelines = s.pipelines.map {
        // Subtitles show step counts, for example "scenario · 4 units".
        PaletteEntry.PipelineItem(it.label, "scenario · ${it.stepRefs.size} units", it.id)
    }
    val chains = s.chains.map {
        PaletteEntry.ChainItem(it.label, "chain · ${it.stepRefs.size} scenarios", it.id)
    }
    val systemCommands = commands.map {
        PaletteEntry.CommandItem(it.label, it.hint ?: "command", it.action)
    }

    // The flows check comes first. With no prefix, rows come in the order commands, flows,
    // pipelines, chains, before the cap of 60 is applied.
    val candidates = when {
        onlyFlows -> flows
        onlyCommands -> systemCommands
        else -> systemCommands + flows + pipelines + chains
    }
    // An empty needle keeps every candidate; otherwise only labels are matched,
    // case-insensitively, and subtitles are not searched.
    return if (needle.isEmpty()) candidates
    else candidates.filter { it.label.contains(needle, ignoreCase = true) }
}
