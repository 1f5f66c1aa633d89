/*
 * Exercises the two command palettes, the flow picker and the bundle file name helpers. Each test
 * types queries and key presses into the single search field and logs every callback as a string.
 * renderPalette is driven by a ConductorState, while CommandPalette reads an EditorViewModel from
 * vm. The expected lists record what was opened together with each dismiss or close that follows
 * it.
 */
package app.conductor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.*
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class PaletteTest {
    /**
     * onNode needs exactly one match, so each palette must show a single text field.
     */
    private fun ComposeUiTest.field() = onNode(hasSetTextAction())
    private fun ComposeUiTest.keys(k: Key, times: Int = 1) = field().performKeyInput { repeat(times) { pressKey(k) } }
    private fun ComposeUiTest.shiftEnter() = field().performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
    /**
     * Clearing first makes each query replace the last instead of appending to it.
     */
    private fun ComposeUiTest.search(q: String) = field().run { performTextClearance(); performTextInput(q) }

    /** renderPalette over the shared test state, logging each callback into [got]. */
    private fun ComposeUiTest.palette(got: MutableList<String>, s: ConductorState = state()) = setContent {
        // Callbacks in order: dismiss, open flow, open pipeline, open chain, run flow, then the
        // command list.
        renderPalette(
            s, { got += "dismiss" }, { got += "flow $it" }, { got += "pipeline $it" }, { got += "chain $it" }, { got += "run $it" },
            listOf(PaletteCommand("Stop all", "⌘.") { got += "stop" }),
        )
    }

    /**
     * The third list's ids group by the part before the slash, checkout twice and auth once, which
     * is what the pipeline rows count.
     */
    private val vm = { got: MutableList<String> ->
        EditorViewModel(
            listOf(ChainDef("c1", "Nightly"), ChainDef("c2", "Smoke")),
            listOf(FlowDef("auth/login", "Login"), FlowDef("checkout/pay", "Pay")),
            listOf("checkout/pay", "checkout/cart", "auth/login"),
            { got += "pipeline $it" }, { got += "chain $it" }, { got += "flow $it" },
        )
    }

    @Test
    fun renderPaletteSearchesOpensRunsAndDismisses() = runComposeUiTest {
        val got = mutableListOf<String>()
        palette(got)
        search("#log")
        // Down then Enter opens the second # match, and Shift+Enter on the same row runs it; every
        // action is followed by a dismiss.
        keys(Key.DirectionDown); keys(Key.Enter)
        shiftEnter()
        search("> stop")
        keys(Key.Enter)
        search("checkout")
        keys(Key.Enter)
        keys(Key.Escape)
        assertEquals(
            listOf("flow logout", "dismiss", "run logout", "dismiss", "stop", "dismiss", "pipeline checkout", "dismiss", "dismiss"),
            got,
        )
    }

    @Test
    fun renderPaletteFilterRules() = runComposeUiTest {
        val got = mutableListOf<String>()
        val many = state().copy(flows = (0 until 70).map { FlowDef("f$it", "f$it") })
        var s by mutableStateOf(state())
        setContent {
            renderPalette(s, { got += "dismiss" }, { got += "flow $it" }, { got += "pipeline $it" }, { got += "chain $it" }, { got += "run $it" },
                listOf(PaletteCommand("Setup devices") { got += "cmd" }))
        }
        // Commands come first; Shift+Enter on anything but a flow opens it.
        search("setup")
        shiftEnter()
        // Only labels match, never the sub text ("unit", "scenario · …").
        search("unit")
        onNodeWithText("No results").assertExists()
        keys(Key.Enter)
        // `#` keeps flows only; arrows stop at the ends instead of wrapping.
        search("#")
        keys(Key.DirectionUp); keys(Key.Enter)
        keys(Key.DirectionDown, 9); keys(Key.Enter)
        search(">")
        onNodeWithText("Setup devices").assertExists()
        onNodeWithText("Setup").assertDoesNotExist()
        search("c2")
        keys(Key.Enter)
        // Only the first 60 matches can be reached.
        s = many
        search("#f")
        // Seventy flows match, but Down 70 stops at f59, the 60th row.
        keys(Key.DirectionDown, 70); keys(Key.Enter)
        assertEquals(listOf("cmd", "dismiss", "flow login", "dismiss", "flow boot", "dismiss", "chain c2", "dismiss", "flow f59", "dismiss"), got)
    }

    @Test
    fun commandPaletteOpensAndJumpsToTheInspector() = runComposeUiTest {
        val got = mutableListOf<String>()
        setContent { CommandPalette(vm(got), { got += "close" }, { got += "inspect" }, listOf(PaletteCommand("Reload") { got += "reload" })) }
        search("pipeline check")
        keys(Key.Enter)
        search("smoke")
        shiftEnter()
        keys(Key.Escape)
        // Enter on the checkout row opens checkout/pay. Shift+Enter on the Smoke chain both opens
        // it and jumps to the inspector, and each action ends with close.
        assertEquals(listOf("pipeline checkout/pay", "close", "chain c2", "inspect", "close", "close"), got)
    }

    @Test
    fun commandPaletteFilterRules() = runComposeUiTest {
        val got = mutableListOf<String>()
        setContent { CommandPalette(vm(got), { }, { }, listOf(PaletteCommand("Reload") { got += "reload" })) }
        // "pipeline" lists each domain once, counted, in first-seen order.
        search("pipeline")
        onNodeWithText("checkout — 2 flows").assertExists()
        onNodeWithText("auth — 1 flow").assertExists()
        // Arrows wrap: Up from the first row lands on the last.
        keys(Key.DirectionUp); keys(Key.Enter)
        // Flows match on their domain too; chains only on their name.
        search("auth")
        onNodeWithText("Flow · auth").assertExists()
        search("chain")
        onNodeWithText("No matches.").assertExists()
        // Order: pipelines, chains, flows, commands; Down wraps past the end.
        field().performTextClearance()
        // With no query there are 7 rows: 2 pipelines, 2 chains, 2 flows and 1 command. Down 6
        // reaches Reload, and 3 more wraps from 9 to row 2, chain c1.
        keys(Key.DirectionDown, 6); keys(Key.Enter)
        keys(Key.DirectionDown, 3); keys(Key.Enter)
        assertEquals(listOf("pipeline auth/login", "reload", "chain c1"), got)
    }

    @Test
    fun commandPaletteScrollsToTheHighlightedRow() = runComposeUiTest {
        // Forty rows are more than the list shows at once, so the highlighted row has to be
        // scrolled into view.
        val flows = (0 until 40).map { FlowDef("f/$it", "Flow $it") }
        setContent { CommandPalette(EditorViewModel(emptyList(), flows, emptyList(), {}, {}, {}), {}, {}) }
        // Up from the first row wraps to the last, far below the list's height.
        search("flow")
        keys(Key.DirectionUp)
        onNodeWithText("Flow 39").assertIsDisplayed()
        keys(Key.DirectionDown)
        onNodeWithText("Flow 0").assertIsDisplayed()
    }

    @Test
    fun flowPickerFiltersAndPicks() = runComposeUiTest {
        val picked = mutableListOf<String?>()
        var dismissed = 0
        val items = listOf(PickerItem("1", "GitHub"), PickerItem("2", "Bitbucket", "git/bb"), PickerItem("3", "Local"))
        setContent { FlowPicker("Pick a source", items, { picked += it.id }, { dismissed++ }) }
        // Trimmed, case-insensitive, on label or sub; ↓ wraps from the last match to the first.
        search(" GIT ")
        // Down from the first match selects Bitbucket (2), and the next Down wraps to GitHub (1).
        keys(Key.DirectionDown); keys(Key.Enter)
        keys(Key.DirectionDown); keys(Key.Enter)
        search("nothing")
        onNodeWithText("No matches").assertExists()
        // Enter with no matches picks nothing; only Escape dismisses.
        keys(Key.Enter); keys(Key.Escape)
        assertEquals(listOf<String?>("2", "1"), picked)
        assertEquals(1, dismissed)
    }

    @Test
    fun bundleFileNames() {
        // Names are lowercased and each run of other characters becomes one hyphen, with ends
        // trimmed. Dots and underscores stay, an existing extension is not doubled, and a name
        // with nothing left falls back to e2e-bundle.
        assertEquals("my-run-2.e2ebundle", bundleFileNameFor("My Run #2"))
        assertEquals("suite.e2ebundle", bundleFileNameFor("Suite.E2EBUNDLE"))
        assertEquals("e2e-bundle.e2ebundle", bundleFileNameFor(" ### "))
        assertEquals("v1.0_beta.e2ebundle", bundleFileNameFor("v1.0_beta"))
        // The check ignores case, but the name must end with the extension.
        assertTrue(isBundleFileName("A.E2eBundle"))
        assertFalse(isBundleFileName("a.e2ebundle.zip"))
    }
}
