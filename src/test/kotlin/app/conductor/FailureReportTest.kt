/*
 * Builds numbered unit folders under a temporary run directory, each with a hand-written
 * report.json and small PNG files. It then checks what FailureReportState, ReportBuilder,
 * ReportScanner and the parsing helpers make of them. Every expected title, offset and duration
 * traces back to the numbers that step and unit write. The failing checkout folder carries
 * diagnostic lines in its log and, through ctx, a source text whose lines become step labels.
 */
package app.conductor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test

class FailureReportTest {
    /**
     * The run starts 400 s before now and finishes 330 s before, which the summary rounds down to
     * "5 min ago".
     */
    private val now = System.currentTimeMillis()
    private val start = now - 400_000
    /**
     * JUnit makes a new instance per test, so each test gets its own run folder and never sees
     * another test's sibling folders.
     */
    private val run = createTempDirectory("run").toFile()
    private val ctx = FailureReportContext(
        unitName = mapOf("checkout" to "Checkout", "login" to "Log in")::get,
        unitSource = { if (it == "checkout") "tapOn(\"Cart\")\nassertVisible(\"Free\")\n  tapOn(\"Pay now\", retries = 5) {\n}" else null },
    )
    private val failLog = """
        Element not found: Text matching 'Pay now'
        [diag] Near misses for 'Pay now': "Pay later", "Play now"
        [diag] Found texts: "Your cart", "Pay later"
        [diag] Last input: tap on "Cart", ack received (6300 ms ago)
        [diag] Last read: fresh dump, 420 ms old, 143 nodes
        [diag] Retried 5 times
    """.trimIndent()

    /**
     * Step n starts n × 2 s after the run, so step 3 shows as +6.0 s. JsonPrimitive quotes and
     * escapes text and log, and screenshotName is written only when shot is given.
     */
    private fun step(n: Int, state: String, text: String, log: String = "", shot: String? = null) =
        """{"id":"s$n","stepNumber":$n,"state":"$state","text":${JsonPrimitive(text)},"startedAtMs":${start + n * 2_000},""" +
            """"rawLog":${JsonPrimitive(log)}${shot?.let { ",\"screenshotName\":\"$it\"" } ?: ""}}"""

    /**
     * Without a status no report.json is written, leaving a bare folder. Every report claims four
     * steps and 28400 ms, shown as 28.4 s. Each image is a 4×8 PNG.
     */
    private fun unit(name: String, status: String?, steps: List<String>, vararg images: String): File {
        val dir = File(run, name).apply { mkdirs() }
        if (status != null) File(dir, "report.json").writeText(
            """{"outline":{"runId":"7f3c9a2e51d04b8a","status":"$status","startedAtMs":$start,"finishedAtMs":${now - 330_000},""" +
                """"durationMs":28400,"deviceName":"Pixel 7","stepIds":["s1","s2","s3","s4"],"stepNumbers":[1,2,3,4]},"steps":[${steps.joinToString(",")}]}""",
        )
        images.forEach { ImageIO.write(BufferedImage(4, 8, BufferedImage.TYPE_INT_RGB), "png", File(dir, it)) }
        return dir
    }

    private fun failedUnit() = unit(
        "02-checkout", "FAILED",
        listOf(step(1, "COMPLETED", "tapOn(\"Cart\")", shot = "a-step1.png"), step(2, "WARNED", "assertVisible(\"Free shipping\")"),
            step(3, "FAILED", "tapOn(\"Pay now\")", failLog, "shot-3.png")),
        "a-step1.png", "failure-end.png", "shot-3.png", "z-extra.png",
    )

    private fun passedUnit() = unit("01-login", "PASSED", listOf(step(1, "COMPLETED", "launchApp()"), step(2, "COMPLETED", "tapOn(\"Log in\")")))

    @Test
    fun loadsFailedAndPassedFoldersAndDeletesFiles() = runBlocking {
        val failed = failedUnit()
        passedUnit()
        val state = FailureReportState()
        state.load(failed.path, ctx)
        val r = state.summary!!
        // "Of 4" comes from the outline's four step ids, not from the three steps written.
        assertEquals("Checkout failed at step 3 of 4", r.title)
        assertTrue(r.failedRun)
        assertEquals(listOf("28.4 s", "Pixel 7", "5 min ago"), r.details)
        val shown = "tapOn(\"Pay now\", retries = 5)"
        assertEquals(shown, r.failed!!.text)
        assertEquals("Checkout · step 3 · +6.0 s", r.failed!!.where)
        assertEquals(failLog, r.failed!!.rawError)
        // The diag lines are split out of the log. 6300 ms becomes 6.3 s, the fresh dump of 143
        // nodes becomes "fresh, 143 elements", and the retry line is kept as a note.
        assertEquals(
            FailureDiagnosis(
                error = "Element not found: Text matching 'Pay now'", explanation = "Nothing on the screen matched “Pay now”.",
                nearMisses = listOf("Pay later", "Play now"), screenTexts = listOf("Your cart", "Pay later"),
                lastInput = "tap on \"Cart\", 6.3 s before", lastRead = "fresh, 143 elements", notes = listOf("Retried 5 times"),
            ),
            r.failed!!.diagnosis,
        )
        assertEquals(
            listOf(ReportStepRow("tapOn(\"Cart\")", "COMPLETED", "+2.0 s"), ReportStepRow("assertVisible(\"Free\")", "WARNED", "+4.0 s"), ReportStepRow(shown, "FAILED", "+6.0 s")),
            r.steps,
        )
        assertEquals("1 passed · 1 warned · 1 failed", r.stepCounts)
        assertEquals("7f3c9a2e", r.runLabel)
        // The failed step's screenshot leads, then failure-end, z-extra and a-step1; the failed
        // step's screenshot is also the failure screenshot.
        assertEquals(listOf("shot-3.png", "failure-end.png", "z-extra.png", "a-step1.png"), r.screenshots.map { it.name })
        assertEquals("shot-3.png", r.failureScreenshot?.name)
        // Chips follow the folder number order rather than load order and take their names from
        // unitName.
        assertEquals(listOf(RunUnitChip("Log in", RunState.Passed, 28400), RunUnitChip("Checkout", RunState.Failed, 28400)), state.units)

        state.dialogVisible = true
        // Deleting removes the files, closes the dialog and leaves reportCount at 1.
        state.deleteReportFiles(r.screenshots)
        assertTrue(r.screenshots.none { it.exists() })
        assertFalse(state.dialogVisible)
        assertEquals(1, state.reportCount)

        // An unreadable sibling report is a chip with no result; it hides neither the others nor the report.
        File(run, "03-broken").mkdirs()
        File(run, "03-broken/report.json").writeText("{ not json")
        state.load(File(run, "01-login").path, ctx)
        assertNull(state.error)
        assertEquals(listOf(RunState.Passed, RunState.Failed, RunState.Idle), state.units.map { it.state })
        assertEquals("Log in passed", state.summary!!.title)
        assertNull(state.summary!!.failed)
        assertEquals("2 passed", state.summary!!.stepCounts)

        // A missing folder clears the summary and sets an error instead of throwing.
        state.load(File(run, "03-gone").path, ctx)
        assertNull(state.summary)
        assertTrue(state.error!!.startsWith("Report folder not found"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun panelShowsTheReportAndItsActionsAct() = runComposeUiTest {
        val dir = failedUnit()
        passedUnit()
        val state = FailureReportState()
        runBlocking { state.load(dir.path, ctx) }
        var cleared = false
        // Clicking Clear screenshots runs the ActionItem's trailing lambda.
        setContent { FailureReportPanel(state.summary!!, "run log", state.units, ActionItem(dir.path, {}, null, null) { cleared = true }) }
        onNodeWithText("Checkout failed at step 3 of 4").assertExists()
        onNodeWithText("Checkout · step 3 · +6.0 s").assertExists()
        onNodeWithText("Nothing on the screen matched “Pay now”.").assertExists()
        onNodeWithText("Log in").assertExists()
        onNodeWithText("Clear screenshots").performClick()
        assertTrue(cleared)
    }

    @Test
    fun dumpReportParserLines() {
        // A blank near miss is dropped, escaped quotes are unescaped and an indented diag line
        // still counts. With no plain error line, error keeps the whole input.
        val reason = "[diag] Near misses for 'say \"hi\"': \"Say hi\", \" \"\n  [diag] Found texts: \"a \\\"b\\\"\", \"c\"\n" +
            "[diag] Last input: swipe (1500 ms ago)\n[diag] Last read: none yet"
        assertEquals(
            FailureDiagnosis(error = reason, nearMisses = listOf("Say hi"), screenTexts = listOf("a \"b\"", "c"), lastInput = "swipe, 1.5 s before", lastRead = "no screen was read"),
            DumpReportParser.parse(reason),
        )
        // A recognised read drops its age and says elements for nodes; text that fits no pattern
        // passes through unchanged.
        assertEquals("cached, 7 elements", DumpReportParser.formatLastRead("cached dump, 12 ms old, 7 nodes"))
        assertEquals("odd read", DumpReportParser.formatLastRead("odd read"))
        assertEquals("tap", DumpReportParser.formatLastInput("tap"))
        assertEquals("The step ran out of time before the screen was ready.", DumpReportParser.parse("Timed out after 20 s").explanation)
        // Unknown errors get no explanation, and for Element not found only the first quoted
        // target is named.
        assertNull(TextAnalyzer.analyze("Crashed"))
        assertEquals("Nothing on the screen matched “Save”.", TextAnalyzer.analyze("Element not found: \"Save\" (also tried \"Store\")"))
    }

    @Test
    fun stepResolverStrategies() {
        val s = RunStep(id = "a", text = "tap(x)", state = "FAILED", stepNumber = 4)
        val outline = Outline(stepIds = listOf("z", "a"), stepNumbers = listOf(1, 2, null, 4))
        // Id a at index 1 of two outline ids gives 2 of 2. The unknown id q falls back to
        // stepNumber 4 against [1, 2, null, 4] and lands at 3.
        assertEquals(StepPosition(2, 2), StepResolver.resolvePosition(s, listOf(s), outline))
        assertEquals(StepPosition(3, 2), StepResolver.resolvePosition(s.copy(id = "q"), listOf(s), outline))
        val blank = s.copy(id = "", stepNumber = 3)
        // A blank id gets its place in the step list. An empty outline gives no total, and no step
        // gives no position at all.
        assertEquals(StepPosition(2, 2), StepResolver.resolvePosition(blank, listOf(s, blank), Outline(stepIds = listOf(""), stepNumbers = listOf(5))))
        assertEquals(StepPosition(1, null), StepResolver.resolvePosition(s, listOf(s), Outline()))
        assertNull(StepResolver.resolvePosition(null, listOf(s), outline))
        // Step 4 reads source entry 3, trimmed and stripped of its brace, only when that entry
        // starts with the same call name. A different call, a missing entry or a step text with no
        // name keeps the step text.
        assertEquals("tap(x, y)", StepResolver.resolveLabel(s, listOf("", "", "", " tap(x, y) {")))
        assertEquals("tap(x)", StepResolver.resolveLabel(s, listOf("", "", "", "swipe()")))
        assertEquals("tap(x)", StepResolver.resolveLabel(s, listOf("tap(x, y)")))
        assertEquals("(x)", StepResolver.resolveLabel(s.copy(text = "(x)"), listOf("", "", "", "(x, y)")))
    }

    @Test
    fun failureFirstOrder() {
        fun at(name: String, state: AttachmentState) = Attachment(File(run, name), state)
        val source = ReportSource(
            run.path, Outline(status = "failed"), emptyList(),
            listOf(at("a.png", AttachmentState.CAPTURED), at("failure-1.png", AttachmentState.CAPTURED), at("b.png", AttachmentState.ATTACHED), at("c.png", AttachmentState.CAPTURED)),
        )
        val r = ReportBuilder.buildReport(source, { null }, { null }, now)
        // The failure-named file comes first, then ATTACHED files, then CAPTURED ones in their
        // given order. With no failed step there is no failed entry and no failure screenshot, and
        // the title falls back to Unit failed.
        assertEquals(listOf("failure-1.png", "b.png", "a.png", "c.png"), r.screenshots.map { it.name })
        assertEquals("Unit failed", r.title)
        assertTrue(r.failedRun)
        assertNull(r.failed)
        assertNull(r.failureScreenshot)
    }

    @Test
    fun reportScannerCapsAndSorts() {
        (26 downTo 1).forEach { unit("%02d-u%d".format(it, it), listOf("passed", "SKIPPED", "weird", null)[it % 4], emptyList()) }
        File(run, "logs").mkdirs()
        val chips = ReportScanner.listReports(File(run, "05-u5").path) { if (it == "u1") "First" else null }
        // The list is capped at 24 chips in folder number order. An unknown status and a missing
        // report both show as Idle, but only the missing report loses the duration.
        assertEquals(24, chips.size)
        assertEquals(listOf("First", "u2", "u3", "u4"), chips.take(4).map { it.name })
        assertEquals(listOf(RunState.Skipped, RunState.Idle, RunState.Idle, RunState.Passed), chips.take(4).map { it.state })
        assertEquals(listOf(28400L, 28400L, null, 28400L), chips.take(4).map { it.durationMs })
        assertEquals("u24", chips.last().name)
        // Listing from a folder without a number prefix, or from a unit with no sibling units,
        // yields no chips.
        assertEquals(emptyList(), ReportScanner.listReports(File(run, "logs").path) { null })
        val lone = createTempDirectory("lone").toFile().resolve("01-only").apply { mkdirs() }
        assertEquals(emptyList(), ReportScanner.listReports(lone.path) { null })
    }
}
