/*
 * Drives the conductor dialogs and forms through Compose UI tests, typing into fields, pressing
 * keys and clicking labelled nodes, then checks what their callbacks received. Each UI test
 * records callback arguments in a local list or counter, so an empty list after a key press proves
 * the press was refused. stateOf supplies the ConductorState that the flow dialog and
 * NameValidator read. DEVICE is the one device offered by both that state and the schedule dialog.
 * NameValidator and ElapsedTimer are also called directly as plain functions.
 */
package app.conductor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.dp
import ge.devtool.app.model.DevicePlatform
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * The only device in stateOf's list and in the schedule dialog; its name is both the clickable
 * chip text and the label the schedule saves.
 */
private val DEVICE = DeviceConfig("Pixel 8")

/** A state with [flows], [pipelines] and [chains], module m1 and its package p1 ("Core"). */
private fun stateOf(flows: List<FlowDef> = emptyList(), pipelines: List<ClassInfo> = emptyList(), chains: List<ChainDef> = emptyList()) =
    ConductorState(
        flows, listOf(PackageDef("p1", "Core", moduleId = "m1")), pipelines, emptyList(), chains, listOf(ModuleDef("m1")),
        emptyMap(), null, null, emptyList(), object : RunHistoryDashboard {}, emptyList(), emptySet(), false, null, listOf(DEVICE),
        emptyList(), null, null, object : ServerStatus {}, false, null, emptyMap(), null, emptyMap(), emptyList(), emptyList(), stubActions,
    )

@OptIn(ExperimentalTestApi::class)
class DialogsTest {
    // Picks the i-th node that accepts text input, in semantics order. Most dialogs have one
    // field, while NewCommandDialog's name and command are fields 0 and 2.
    private fun ComposeUiTest.field(i: Int = 0) = onAllNodes(hasSetTextAction())[i]
    private fun SemanticsNodeInteraction.press(key: Key) = performKeyInput { pressKey(key) }

    @Test
    fun newFlowDialogPreviewsChecksAndCreates() = runComposeUiTest {
        // Login already sits in package p1, so typing login in lower case is flagged as a clash
        // and Enter is refused. The result keeps the raw name Sign Up! with p1 and the module m1
        // that p1 belongs to. The previewed path core/sign_up.ds is built from the package name
        // Core and the typed name.
        val state = stateOf(flows = listOf(FlowDef("f1", "Login", moduleId = "m1", packageId = "p1")))
        val got = mutableListOf<NewFlowResult>()
        setContent { showNewFlowDialog(state, { got += it }, {}, packageId = "p1") }
        field().performTextInput("login")
        onNodeWithText("Another unit in this folder has this name.").assertExists()
        // Refused while the clash message shows: the final assertion finds only one result.
        field().press(Key.Enter)
        field().performTextReplacement("Sign Up!")
        onNodeWithText("core/sign_up.ds").assertExists()
        field().press(Key.Enter)
        assertEquals(listOf(NewFlowResult("Sign Up!", "p1", "m1")), got)
    }

    @Test
    fun nameValidatorChecksTheFolderAndSkipsTheItemItself() {
        // Two flows and two chains share module m1 and both scenarios share folder a, so each
        // check has a neighbour to clash with; f3 alone sits in m2.
        val state = stateOf(
            flows = listOf(FlowDef("f1", "Setup", moduleId = "m1"), FlowDef("f2", "Pay", moduleId = "m1"), FlowDef("f3", "Other", moduleId = "m2")),
            pipelines = listOf(ClassInfo("s1", "Smoke", folderId = "a"), ClassInfo("s2", "Full", folderId = "a")),
            chains = listOf(ChainDef("c1", "Nightly", moduleId = "m1"), ChainDef("c2", "Weekly", moduleId = "m1")),
        )
        val unit = "Another unit in this folder has this name."
        // Names compare trimmed and case-insensitively: " setup " clashes with Setup when no
        // module or package narrows the search. m2 holds only Other, and a blank name never
        // clashes.
        assertEquals(unit, NameValidator.resolveUnitConflict(state, null, null, " setup "))
        assertNull(NameValidator.resolveUnitConflict(state, "m2", null, "Setup"))
        assertNull(NameValidator.resolveUnitConflict(state, null, null, " "))
        // The Setup flow is not filed under p1, so the same name in m1/p1 is free; Smoke lives in
        // folder a, so folder b is free too.
        assertNull(NameValidator.unitConflictMessage(state, "m1", "p1", "Setup"))
        assertNull(NameValidator.scenarioConflictMessage(state, "b", null, "Smoke"))
        assertEquals("Another chain in this module has this name.", NameValidator.chainConflictMessage(state, "m1", "weekly"))
        // The node is looked up by id and skipped, so keeping one's own name never clashes. Pay to
        // Setup clashes, Other in m2 does not, and Full to smoke clashes with Smoke. An unknown id
        // or a module node gives no message.
        val rename = { node: ScenarioNode, name: String -> NameValidator.renameConflictMessage(state, node, name) }
        assertEquals(
            listOf(null, unit, null, "Another scenario in this folder has this name.", null, null, null, null),
            listOf(
                rename(ScenarioNode.Flow("f1", "Setup"), "Setup"), rename(ScenarioNode.Flow("f2", "Pay"), "Setup"),
                rename(ScenarioNode.Flow("f3", "Other"), "Setup"), rename(ScenarioNode.Pipeline("s2", "Full"), "smoke"),
                rename(ScenarioNode.Pipeline("s1", "Smoke"), "Smoke"), rename(ScenarioNode.Chain("c1", "Nightly"), "Nightly"),
                rename(ScenarioNode.Flow("gone", ""), "Setup"), rename(ScenarioNode.Module("m1", "m1"), "Setup"),
            ),
        )
    }

    @Test
    fun newChainFormValidatesAndHandsOnTheTrimmedName() = runComposeUiTest {
        val got = mutableListOf<String>()
        var dismissed = 0
        // The trailing lambda is the validator. The form shows its message for taken and refuses
        // to submit while it is shown.
        setContent { NewChainForm("draft", { got += it }, { dismissed++ }) { if (it == "taken") "Name taken" else null } }
        onNodeWithText("New chain").assertExists()
        onNodeWithText("chain").assertExists()
        field().assert(hasText("draft"))
        field().performTextReplacement("taken")
        onNodeWithText("Name taken").assertExists()
        // Neither the flagged name nor the blank one reaches onSubmit; got is still empty below.
        field().press(Key.Enter)
        field().performTextReplacement("  ")
        field().press(Key.Enter)
        assertEquals(emptyList(), got)
        // Surrounding spaces are stripped before the name is handed on.
        field().performTextReplacement(" Login ")
        field().press(Key.Enter)
        assertEquals(listOf("Login"), got)
        field().press(Key.Escape)
        assertEquals(1, dismissed)
    }

    @Test
    fun renameDialogSubmitsOnlyAChangedValidName() = runComposeUiTest {
        val got = mutableListOf<String>()
        var dismissed = 0
        setContent { RenameDialog(ScenarioNode.Chain("c1", "Old"), { got += it }, { dismissed++ }) { if (it == "Dup") "Taken" else null } }
        onNodeWithText("Rename chain").assertExists()
        // Enter on the unchanged name Old submits nothing. Clicking Rename while Dup is flagged
        // submits nothing either, so got holds only New.
        field().press(Key.Enter)
        field().performTextReplacement("Dup")
        onNodeWithText("Taken").assertExists()
        onNodeWithText("Rename").performClick()
        field().performTextReplacement(" New ")
        field().press(Key.Enter)
        assertEquals(listOf("New"), got)
        onNodeWithText("Cancel").performClick()
        assertEquals(1, dismissed)
    }

    @Test
    fun inlineUnitDialogCreatesOnEnterAndEscapeDismisses() = runComposeUiTest {
        val got = mutableListOf<String>()
        var dismissed = 0
        // " Setup " arrives trimmed as Setup, and Escape calls onDismiss exactly once.
        setContent { InlineUnitDialog("Checkout", onSubmit = { got += it }, onDismiss = { dismissed++ }) }
        onNodeWithText("New inline unit").assertExists()
        field().performTextInput(" Setup ")
        field().press(Key.Enter)
        field().press(Key.Escape)
        assertEquals(listOf("Setup"), got)
        assertEquals(1, dismissed)
    }

    @Test
    fun newCommandDialogSavesTheFilledCommand() = runComposeUiTest {
        var saved: SavedCommand? = null
        setContent { NewCommandDialog({ saved = it }, {}) }
        onNodeWithText("iOS").assertDoesNotExist()
        // With every field empty the save is refused, so saved stays null.
        onNodeWithText("Save command").performClick()
        assertNull(saved)
        field(0).performTextInput(" Stop app ")
        field(2).performTextInput("adb shell am force-stop {pkg}")
        onNodeWithText("Android").performClick()
        onNodeWithText("Save command").performClick()
        // The id is generated, so the expected value reuses cmd.id. The untouched middle field
        // saves as an empty string, and the name arrives trimmed.
        val cmd = saved!!
        assertEquals(SavedCommand(cmd.id, "Stop app", "", "adb shell am force-stop {pkg}", DevicePlatform.ANDROID), cmd)
    }

    @Test
    fun iosChipShowsOnlyWithTheSetting() {
        // Set before the dialog composes and cleared in finally, so later tests see the chip
        // hidden again.
        System.setProperty("conductor.ios", "true")
        try {
            runComposeUiTest {
                setContent { NewCommandDialog({}, {}) }
                onNodeWithText("iOS").assertExists()
            }
        } finally {
            System.clearProperty("conductor.ios")
        }
    }

    @Test
    fun scheduleDialogEditsEachModeAndSavesOrDeletes() = runComposeUiTest {
        val start = Schedule(false, RepeatRule.INTERVAL, 3, 30, 0L, 9, 0, emptySet(), null, false)
        val got = mutableListOf<Schedule?>()
        setContent { ScheduleDialog(start, listOf(DEVICE), { got += it }, {}) }
        // Each mode's controls are used in turn: Increase Interval takes 30 to 31, Decrease Repeat
        // count takes 3 to 2, Increase Hour takes 9 to 10, and Minute at 0 cannot go lower. Values
        // set in earlier modes survive the switch to Daily, the mode that is saved.
        onNodeWithContentDescription("Increase Interval").performClick()
        onNodeWithText("N times").performClick()
        onNodeWithContentDescription("Decrease Repeat count").performClick()
        onNodeWithText("Once").performClick()
        onNodeWithContentDescription("Increase Hour").performClick()
        onNodeWithContentDescription("Decrease Minute").assertIsNotEnabled()
        onNodeWithText("Daily").performClick()
        // Tuesday is saved as 2 in daysBitmask. The device chip sets label, and the two switches
        // set enabled and vibrate.
        onNodeWithContentDescription("Tuesday").performClick()
        onNodeWithText(DEVICE.name).performClick()
        onNodeWithContentDescription("Run on schedule").performClick()
        onNodeWithContentDescription("Stop on failure").performClick()
        onNodeWithText("Save").performClick()
        val s = got.single()!!
        assertEquals(
            listOf(true, RepeatRule.DAILY, 2, 31, 10, 0, setOf(2), DEVICE.name, true),
            listOf(s.enabled, s.repeatType, s.repeatInterval, s.repeatMinutes, s.popupCount, s.startDelay, s.daysBitmask, s.label, s.vibrate),
        )
        // Delete reports null through the same callback instead of a Schedule.
        onNodeWithText("Delete").performClick()
        assertNull(got.last())
    }

    @Test
    fun tagsEditorAddsSuggestsAndRemoves() = runComposeUiTest {
        var tags by mutableStateOf(listOf("smoke"))
        val deps = listOf(DependencyName("smoke", 2), DependencyName("login", 1))
        setContent {
            Column {
                TagsEditor(tags, deps, listOf(ProjectTag("smoke", "Quick checks")), { tags = it })
                TagLabel("shown")
            }
        }
        onNodeWithText("#shown").assertExists()
        onNodeWithText("Tag").performClick()
        onNodeWithText("#login").assertExists()
        // Typed text is normalised before it is added: the leading # is dropped, letters are
        // lowercased and the space becomes a hyphen, giving new-tag as the hint previews.
        field().performTextInput("#New Tag")
        onNodeWithText("Enter adds \"#new-tag\" as a new tag").assertExists()
        field().press(Key.Enter)
        assertEquals(listOf("smoke", "new-tag"), tags)
        onNodeWithText("#login").performClick()
        // New tags append at the end, so removing smoke leaves new-tag, login.
        onNodeWithContentDescription("Remove tag smoke").performClick()
        assertEquals(listOf("new-tag", "login"), tags)
    }

    @Test
    fun expandableSectionToggles() = runComposeUiTest {
        // The section starts open: the first click hides the body and the second shows it again.
        setContent { ExpandableSection("Steps") { Text("body") } }
        onNodeWithText("Steps").performClick()
        onNodeWithText("body").assertDoesNotExist()
        onNodeWithText("Steps").performClick()
        onNodeWithText("body").assertExists()
    }

    @Test
    fun modalDialogRoutesKeysAndDismisses() = runComposeUiTest {
        var dismissed = 0
        val keys = mutableListOf<Key>()
        setContent {
            // The key handler accepts every key, yet Escape still dismisses without reaching it,
            // since keys ends up holding only A.
            ModalDialog(300.dp, 200.dp, Modifier, { dismissed++ }, { keys += it.key; true }) {
                BasicTextField("", {})
            }
        }
        field().requestFocus()
        field().press(Key.A)
        field().press(Key.Escape)
        assertEquals(listOf(Key.A) to 1, keys to dismissed)
        // A click at (5, 5) on the topmost root also counts as a dismissal, bringing the count to
        // 2.
        onAllNodes(isRoot()).onLast().performTouchInput { click(Offset(5f, 5f)) }
        assertEquals(2, dismissed)
    }

    @Test
    fun elapsedMillisOfStoppedAndUnstartedRuns() = runComposeUiTest {
        var got = emptyList<Long>()
        setContent {
            // With the flag false, the result is the second value taken from the third: 4500 -
            // 1000 = 3500. A start of 0 gives 0, and a start past 4500 gives 0 instead of a
            // negative number.
            got = listOf(
                ElapsedTimer.elapsedMillis(false, 1000, 4500),
                ElapsedTimer.elapsedMillis(false, 0, 4500),
                ElapsedTimer.elapsedMillis(false, 5000, 4500),
            )
        }
        waitForIdle()
        assertEquals(listOf(3500L, 0L, 0L), got)
    }
}
