/*
 * Unit tests for ConductorState's queries and the run, report and formatting helpers, all run
 * against one fixed project. stubActions builds a ConductorActions whose callbacks do nothing.
 * state() assembles a ConductorState from FLOWS, PIPELINES, CHAINS and fixed packages and folders,
 * and individual tests override parts of it. ok and failed build status entries. Each test builds
 * a state, calls a query and compares the result with values worked out from that fixed project.
 * Two tests set the default Locale to ROOT so decimal formatting does not change from machine to
 * machine.
 */
package app.conductor

import ge.devtool.app.model.CaseOutcome
import ge.devtool.app.model.RunTargetKind
import ge.devtool.app.ui.chrome.StatusTone
import java.lang.reflect.Proxy
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The host's callbacks, each doing nothing (built through the full constructor). */
internal val stubActions: ConductorActions = ConductorActions::class.java.constructors
    .first { c -> c.parameterTypes.none { it.name.endsWith("DefaultConstructorMarker") } }
    .let { c -> c.newInstance(*c.parameterTypes.map(::stub).toTypedArray()) as ConductorActions }

/**
 * Builds one argument for ConductorActions' full constructor, the one without Kotlin's
 * DefaultConstructorMarker. ScenarioCallbacks and ClickHandlers are built with their no-argument
 * constructors. Every other parameter type gets a dynamic proxy, which works only for interfaces.
 * The proxy answers hashCode by identity and equals by reference, and returns Unit for every other
 * call.
 */
private fun stub(type: Class<*>): Any = when (type) {
    ScenarioCallbacks::class.java -> ScenarioCallbacks()
    ClickHandlers::class.java -> ClickHandlers()
    else -> Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { p, m, a ->
        when (m.name) { "hashCode" -> System.identityHashCode(p); "equals" -> p === a[0]; else -> Unit }
    }
}

/**
 * Flow placement: login is in auth, logout in core, and pay in deep. setup and boot have no
 * package and sit directly under root p. The packages nest auth inside core and deep inside auth.
 */
internal val FLOWS = listOf(
    FlowDef("login", "login", "Login", packageName = "auth", source = "tap login"),
    FlowDef("logout", "logout", packageName = "core"),
    FlowDef("pay", "pay", packageName = "deep"),
    FlowDef("setup", "setup", "Setup", root = "p"),
    FlowDef("boot", "boot", root = "p"),
)
/**
 * checkout is in folder f1 and has two steps plus a translation, inl. smoke has no folder. empty
 * is in folder f2 and has no steps. far names the folder "elsewhere", which is not one of core's
 * folders. The folders are f1 and f0 in core, f2 under f1, and a second f1, in group x, whose
 * parent is f2.
 */
internal val PIPELINES = listOf(
    ClassInfo("checkout", "checkout", packageName = "core", folderId = "f1", order = 2, stepRefs = listOf("login", "logout"),
        tags = listOf("smoke"), translations = mapOf("inl" to FlowDef("inl", "Inline", source = "inline src"))),
    ClassInfo("smoke", "smoke", packageName = "core", order = 1, stepRefs = listOf("login"), tags = listOf("Smoke", "nightly")),
    ClassInfo("empty", "empty", packageName = "core", folderId = "f2", order = 3),
    ClassInfo("far", "far", packageName = "core", folderId = "elsewhere", order = 0),
)
/**
 * c1 mixes the three step kinds: a flow:: reference, a bare pipeline id and a chain:: reference. a
 * and b refer to each other and form a cycle.
 */
internal val CHAINS = listOf(
    ChainDef("c1", "c1", packageName = "core", stepRefs = listOf("flow::login", "checkout", "chain::c2"),
        translations = mapOf("cx" to FlowDef("cx", "Chain step", source = "chain src"))),
    ChainDef("c2", "c2", stepRefs = listOf("flow::login"), tags = listOf("nightly")),
    ChainDef("a", "a", stepRefs = listOf("chain::b")),
    ChainDef("b", "b", stepRefs = listOf("chain::a", "flow::logout")),
)

/**
 * ok passes by default but can be given another state; failed sets both its node type and its
 * state to failure.
 */
internal fun ok(name: String, state: RunState = RunState.Passed) = RunStatusEntry(name, NodeType.OK, state)
internal fun failed(name: String) = RunStatusEntry(name, NodeType.FAILED, RunState.Failed)

/** A state as a host builds it; every flow passed unless [runStatuses] says otherwise. */
internal fun state(
    runStatuses: Map<String, RunStatusEntry> = listOf("login", "logout", "pay").associateWith { ok(it) },
    pipelineRun: Binding? = null,
    chainRun: ChainRunState? = null,
    pastRuns: Map<String, Binding> = emptyMap(),
    suite: FlowKey? = null,
    coverage: Map<String, CoverageReport> = emptyMap(),
    actions: ConductorActions = stubActions,
) = ConductorState(
    FLOWS,
    listOf(PackageDef("core", "core", root = "p", index = 1), PackageDef("misc", "misc", root = "p"),
        PackageDef("auth", "auth", parent = "core"), PackageDef("deep", "deep", parent = "auth")),
    PIPELINES,
    listOf(PipelineFolderDef("f1", "core", index = 1), PipelineFolderDef("f0", "core"),
        PipelineFolderDef("f2", "core", parent = "f1"), PipelineFolderDef("f1", "x", parent = "f2")),
    CHAINS, listOf(ModuleDef("m")), runStatuses, pipelineRun, chainRun, emptyList(), object : RunHistoryDashboard {},
    emptyList(), emptySet(), false, null, emptyList(), emptyList(), null, null, object : ServerStatus {}, false, null,
    pastRuns, suite, coverage, listOf(ProjectTag("smoke"), ProjectTag("nightly"), ProjectTag("slow")),
    listOf(SuiteDef(listOf("nightly"))), actions,
)

class ConductorStateTest {
    @Test
    fun `tree listing and counting`() {
        // packagesIn lists only direct children: auth, not deep. countFlowsIn counts through the
        // nesting, 3 for core: logout, plus login via auth, plus pay via deep. rootPackagesOf puts
        // misc, which has no index, before core, which has index 1. rootFlowsOf returns boot and
        // setup in the reverse of their order in FLOWS.
        val s = state()
        assertEquals(listOf("auth"), s.packagesIn("core").map { it.name })
        assertEquals(listOf("logout"), s.flowsOf("core").map { it.name })
        assertEquals(3, s.countFlowsIn("core"))
        assertEquals(listOf("misc", "core"), s.rootPackagesOf("p").map { it.name })
        assertEquals(listOf("boot", "setup"), s.rootFlowsOf("p").map { it.name })
        // Ordered by each pipeline's order: far 0, smoke 1, checkout 2, empty 3.
        assertEquals(listOf("far", "smoke", "checkout", "empty"), s.pipelinesIn("core").map { it.name })
        // Pipelines in a folder of this group are left to the folders.
        assertEquals(listOf("far", "smoke"), s.reachablePipelines("core").map { it.name })
        // f0, with no index, comes before f1, with index 1. The f1 in group x is not a root of
        // core.
        assertEquals(listOf("f0", "f1"), s.rootFoldersOf("core").map { it.name })
        assertEquals(listOf("f2"), s.subFoldersOf("f1").map { it.name })
        // Given f1, this returns checkout, the only pipeline whose folderId is f1.
        assertEquals(listOf("checkout"), s.pipelinesUsingChain("f1").map { it.name })
        // f1 → f2 → f1 loops: each folder still counts once.
        assertEquals(2, s.countPipelinesIn("f1"))
        // From f2, the count is empty plus checkout, reached through f2's child f1.
        assertEquals(2, s.countPipelinesIn("f2"))
        // Only c1 has a package; c2, a and b have none.
        assertEquals(listOf("c1"), s.chainsIn("core").map { it.name })
        // login's package is auth. setup has only a root and no package, so the lookup returns
        // null.
        assertEquals("auth", s.findPackageOfFlow("login")?.name)
        assertNull(s.findPackageOfFlow("setup"))
        assertEquals("c2", s.findChain("c2")?.id)
        assertEquals(listOf(2, 3, 0), s.dependencyList.map { it.count })
    }

    @Test
    fun `aggregateStatus merges steps, with the binding and the access check first`() {
        // With every flow passed, both steps of checkout are OK, so the pipeline is OK.
        assertEquals(NodeType.OK, state().aggregateStatus("checkout"))
        // A single failing step, here logout, fails the whole pipeline.
        assertEquals(NodeType.FAILED, state(mapOf("login" to ok("login"), "logout" to failed("logout"))).aggregateStatus("checkout"))
        val pending = mapOf("login" to RunStatusEntry("login", NodeType.UNDECIDED), "logout" to failed("logout"))
        // A pending (UNDECIDED) step wins over a failed one; no steps or an unknown pipeline give NONE.
        assertEquals(NodeType.UNDECIDED, state(pending).aggregateStatus("checkout"))
        assertEquals(NodeType.NONE, state().aggregateStatus("empty"))
        assertEquals(NodeType.NONE, state().aggregateStatus("nope"))
        // A failed past run outweighs steps that all passed.
        val past = mapOf("checkout" to Binding("checkout", status = NodeType.FAILED))
        assertEquals(NodeType.FAILED, state(pastRuns = past).aggregateStatus("checkout"))
        // The live binding wins over a past one; a running one is pending.
        val live = Binding("checkout", state = RunState.Running)
        assertEquals(NodeType.UNDECIDED, state(pipelineRun = live, pastRuns = past).aggregateStatus("checkout"))
        // When the suite's enabledKeys includes checkout, the pipeline reads as pending even
        // though its past run failed.
        val enabled = FlowKey(enabledKeys = setOf(FlowKey.of(ActionSource.FLOW, "checkout")))
        assertEquals(NodeType.UNDECIDED, state(pastRuns = past, suite = enabled).aggregateStatus("checkout"))
    }

    @Test
    fun `step status lookup order`() {
        // Entries inside the live binding are keyed by step index and flow name.
        val key = StatusKeyFactory.bindingKey(1, "logout")
        val run = Binding("checkout", statusEntries = mapOf(key to failed("logout")))
        // Step 1 finds the binding's own entry and reads FAILED.
        assertEquals(NodeType.FAILED, state(pipelineRun = run).getStepStatus("checkout", 1, "logout"))
        // Step 0 has no entry in the binding, so it falls back to the top-level runStatuses, where
        // login passed.
        assertEquals(NodeType.OK, state(pipelineRun = run).getStepStatus("checkout", 0, "login"))
        // An UNDECIDED top-level entry reads as absent.
        val s = state(mapOf("login" to RunStatusEntry("login", NodeType.UNDECIDED)))
        assertNull(s.findStepStatus("checkout", 0, "login"))
        // getStepStatus turns the absent result into NONE.
        assertEquals(NodeType.NONE, s.getStepStatus("checkout", 0, "login"))
    }

    @Test
    fun `chain status derives from nested chains, ends cycles in NONE`() {
        val failing = mapOf("login" to ok("login"), "logout" to failed("logout"))
        // c1 is OK because login, checkout and c2, which runs only login, all pass.
        assertEquals(NodeType.OK, state().getDerivedStatus("c1"))
        // A failing logout fails checkout, and through it fails c1.
        assertEquals(NodeType.FAILED, state(failing).getDerivedStatus("c1"))
        // a → b → a: the second visit of a is NONE, so a and b cannot reach OK but still fail.
        assertEquals(NodeType.NONE, state().getDerivedStatus("a"))
        // The cycle alone gives NONE, but b's flow::logout failing still makes a FAILED.
        assertEquals(NodeType.FAILED, state(failing).getDerivedStatus("a"))
        // A live run of c1 lists c2 as required, yet c2 itself reads NONE.
        val live = ChainRunState("c1", "c1", status = NodeType.FAILED, requiredChains = setOf("c2"))
        assertEquals(NodeType.FAILED, state(chainRun = live).getDerivedStatus("c1"))
        assertEquals(NodeType.NONE, state(chainRun = live).getDerivedStatus("c2"))
        assertEquals(NodeType.NONE, state().getDerivedStatus("nope"))
    }

    @Test
    fun `chain step status`() {
        val s = state()
        // Steps resolve by their prefix: flow:: reads the flow status, a bare id reads the
        // pipeline, chain:: reads the nested chain. An unknown prefix such as ext:: gives NONE.
        assertEquals(NodeType.OK, s.getChainStepStatus("c1", 0, "flow::login"))
        assertEquals(NodeType.OK, s.getChainStepStatus("c1", 1, "checkout"))
        assertEquals(NodeType.OK, s.getChainStepStatus("c1", 2, "chain::c2"))
        assertEquals(NodeType.NONE, s.getChainStepStatus("c1", 3, "ext::remote"))
        // A live chain run's stepStatuses override the derived status, keyed by step index and
        // reference.
        val live = ChainRunState("c1", "c1", stepStatuses = mapOf(StatusKeyFactory.chainStepKey(1, "checkout") to NodeType.FAILED))
        assertEquals(NodeType.FAILED, state(chainRun = live).getChainStepStatus("c1", 1, "checkout"))
        // A pending pipeline shows its past run, or NONE without one.
        val running = Binding("checkout", state = RunState.Running)
        assertEquals(NodeType.NONE, state(pipelineRun = running).getChainStepStatus("c1", 1, "checkout"))
        val past = mapOf("checkout" to Binding("checkout", status = NodeType.FAILED))
        assertEquals(NodeType.FAILED, state(pipelineRun = running, pastRuns = past).getChainStepStatus("c1", 1, "checkout"))
    }

    @Test
    fun `dependsOn and isChainActive`() {
        val s = state()
        // dependsOn counts a chain as depending on itself. It follows chain:: references one way
        // only, so c1 depends on c2 but c2 does not depend on c1. It returns false for a and c1
        // even though a and b form a cycle.
        assertTrue(s.dependsOn("c1", "c1"))
        assertTrue(s.dependsOn("c1", "c2"))
        assertFalse(s.dependsOn("c2", "c1"))
        assertTrue(s.dependsOn("a", "b"))
        assertFalse(s.dependsOn("a", "c1"))
        // The chain runs pipeline checkout and lists smoke as required.
        val chain = ChainRunState("c1", "c1", pipelineName = "checkout", requiredFlows = setOf("smoke"))
        assertTrue(state(pipelineRun = Binding("checkout"), chainRun = chain).isChainActive("checkout"))
        // smoke is active because it is in requiredFlows and it is the running binding.
        assertTrue(state(pipelineRun = Binding("smoke"), chainRun = chain).isChainActive("smoke"))
        // checkout is not active while the running binding is smoke.
        assertFalse(state(pipelineRun = Binding("smoke"), chainRun = chain).isChainActive("checkout"))
        // Without a chain run, even the running pipeline is not chain-active.
        assertFalse(state(pipelineRun = Binding("checkout")).isChainActive("checkout"))
    }

    @Test
    fun `coverage takes a finished run's own report, else the snapshot`() {
        // The snapshot covers 1 of 4 and the run's own report covers 3 of 4, so each assertion
        // shows which one was chosen.
        val snap = CoverageReport(1, 4)
        val run = CoverageReport(3, 4)
        val cov = mapOf("login" to snap, "checkout" to snap, "c1" to snap)
        // Only an entry with an endTimeMs uses its own coverageSource. Without one, the snapshot
        // is used. With neither, the result is an empty CoverageReport.
        assertEquals(run, state(mapOf("login" to RunStatusEntry("login", endTimeMs = 5, coverageSource = run)), coverage = cov).coverageOf("login"))
        assertEquals(snap, state(mapOf("login" to RunStatusEntry("login", coverageSource = run)), coverage = cov).coverageOf("login"))
        assertEquals(CoverageReport(), state().coverageOf("login"))
        // A binding whose status is FAILED counts as finished and gives its own report; UNDECIDED
        // falls back to the snapshot. For a chain, runCount 1 gives its own report, and the
        // default runCount gives the snapshot.
        assertEquals(run, state(pipelineRun = Binding("checkout", status = NodeType.FAILED, coverageSource = run), coverage = cov).pipelineCoverageOf("checkout"))
        assertEquals(snap, state(pipelineRun = Binding("checkout", status = NodeType.UNDECIDED, coverageSource = run), coverage = cov).pipelineCoverageOf("checkout"))
        assertEquals(run, state(chainRun = ChainRunState("c1", "c1", runCount = 1, coverageSource = run), coverage = cov).chainCoverageOf("c1"))
        assertEquals(snap, state(chainRun = ChainRunState("c1", "c1", coverageSource = run), coverage = cov).chainCoverageOf("c1"))
    }

    @Test
    fun `current run follows its precedence`() {
        // The precedence is chain, then pipeline, then flow, then suite. The assertions below drop
        // one source at a time to move down that order.
        val chain = ChainRunState("c1", "c1", pipelineName = "checkout", startTimeMs = 100)
        val pipe = Binding("checkout", state = RunState.Running, startTimeMs = 200)
        val flows = mapOf("login" to RunStatusEntry("login", state = RunState.Running, startTimeMs = 300), "ghost" to RunStatusEntry("ghost", state = RunState.Running))
        val suite = FlowKey(isSuite = true, fallbackDurationMs = 65_000, entries = listOf(
            SuiteEntry(SuiteRun(FlowKey.of(ActionSource.CHAIN, "c2"), "c2")), SuiteEntry(), SuiteEntry(SuiteRun("FLOW:smoke", "smoke"))))
        // Reduces a current run to its name, selection and start time, for comparison.
        fun unit(s: ConductorState) = resolveUnit(s)?.let { Triple(it.name, it.selection, it.startTimeMs) }
        // The chain's unit name joins the chain and its pipeline with ›, and keeps the chain's
        // start time, 100.
        assertEquals(Triple("c1 › checkout", RunSelection.Chain("c1"), 100L), unit(state(flows, pipe, chain, suite = suite)))
        assertEquals(Triple("checkout", RunSelection.Pipeline("checkout"), 200L), unit(state(flows, pipe, suite = suite)))
        assertEquals(Triple("login", RunSelection.Flow("login"), 300L), unit(state(flows, suite = suite)))
        // A running suite shows the time it has run so far, the duration it reports.
        val suiteRun = resolveUnit(state(suite = suite))!!
        assertEquals(RunSelection.Chain("c2"), suiteRun.selection)
        // The fallbackDurationMs of 65_000 ms shows as 1:05. "c2 +1" names the first entry's run
        // and counts one more, out of three entries, one of which is empty.
        assertEquals("Running · c2 +1 · 1:05", describeUnit(suiteRun, System.currentTimeMillis()))
        val done = state(
            mapOf("login" to RunStatusEntry("login", state = RunState.Passed, startTimeMs = 1, endTimeMs = 50)),
            Binding("checkout", state = RunState.Failed, endTimeMs = 40), ChainRunState("c1", "c1", endTimeMs = 50),
        )
        // Equal end times: the chain comes first.
        assertEquals(RunSelection.Chain("c1"), resolveUnit(done)?.selection)
        // Without the chain, the flow, which ended at 50, beats the pipeline, which ended at 40.
        assertEquals(RunSelection.Flow("login"), resolveUnit(done.copy(chainRunState = null))?.selection)
        // With nothing running and no start or end times, there is no current run.
        assertNull(resolveUnit(state()))
        // The expected set holds the chain, the pipeline and login, but not ghost.
        assertEquals(setOf("c1", "checkout", "login"), collectNames(state(flows, pipe, chain)))
    }

    @Test
    fun `describeUnit and runStateOf`() {
        // The ROOT locale keeps the decimal point as '.' in "2.5s".
        Locale.setDefault(Locale.ROOT)
        val running = CurrentRun("login", RunState.Running, 1_000, 0, RunSelection.Flow("login"))
        // At 126_000, minus the start of 1_000, 125_000 ms have passed, shown as 2:05. A now
        // earlier than the start shows 0:00.
        assertEquals("Running · login · 2:05", describeUnit(running, 126_000))
        assertEquals("Running · login · 0:00", describeUnit(running, 0))
        // A finished run shows end minus start: 3_500 − 1_000 = 2_500 ms, or 2.5s. With start 0,
        // no duration is shown at all.
        assertEquals("Failed · login · 2.5s", describeUnit(running.copy(state = RunState.Failed, endTimeMs = 3_500), 0))
        assertEquals("Passed · login", describeUnit(running.copy(state = RunState.Passed, startTimeMs = 0), 0))
        // A running unit is always Run. A finished unit is OtherWork when pendingMerge is set and
        // Run otherwise. No unit at all is Idle.
        assertEquals(WorkPhase.Run, runStateOf(running, pendingMerge = true))
        assertEquals(WorkPhase.OtherWork, runStateOf(running.copy(state = RunState.Passed), pendingMerge = true))
        assertEquals(WorkPhase.Run, runStateOf(running.copy(state = RunState.Passed), pendingMerge = false))
        assertEquals(WorkPhase.Idle, runStateOf(null, pendingMerge = false))
    }

    @Test
    fun `FlowPermissions hands out the state's actions`() {
        // Three separate lambdas, so assertSame can tell which callback was returned.
        val none = {}
        val root = {}
        val chain = {}
        // Replaces just these three callbacks on the do-nothing stub.
        val acts = stubActions.copy(noAction = none, rootAction = root, chainAction = chain)
        val rootRun = Binding("checkout", key = "checkout", type = NodeType.FLOW)
        val active = ChainRunState("c1", "c1", pipelineName = "checkout", progress = 1)
        assertTrue(FlowPermissions.isEnabled(state(pipelineRun = rootRun), "checkout"))
        // A root-level FLOW binding alone resolves to noAction. Adding an active chain run
        // resolves to rootAction. With no run at all, the result is noAction again.
        assertSame(none, FlowPermissions.resolveAction(state(pipelineRun = rootRun, actions = acts), "checkout"))
        assertSame(root, FlowPermissions.resolveAction(state(pipelineRun = rootRun, chainRun = active, actions = acts), "checkout"))
        assertSame(none, FlowPermissions.resolveAction(state(actions = acts), "checkout"))
        val enabled = FlowKey(enabledKeys = setOf(FlowKey.of(ActionSource.PRIMARY, "x"), FlowKey.of(ActionSource.SECONDARY, "c1")))
        // A PRIMARY key for x in the suite's enabledKeys resolves to chainAction.
        assertSame(chain, FlowPermissions.resolveAction(state(suite = enabled, actions = acts), "x"))
        // The fallback gives chainAction when there is a chain run with progress 1 and a SECONDARY
        // key for c1. With nothing enabled, it gives rootAction.
        assertSame(chain, FlowPermissions.resolveFallbackAction(state(chainRun = active, suite = enabled, actions = acts), "c1"))
        // A chain run at progress zero blocks chaining.
        assertSame(root, FlowPermissions.resolveFallbackAction(state(chainRun = active.copy(progress = 0), suite = enabled, actions = acts), "c1"))
        assertSame(root, FlowPermissions.resolveFallbackAction(state(actions = acts), "c1"))
    }

    @Test
    fun `reports name units and summarize a pipeline run`() {
        // logout's entry in the live binding runs from 100 to 350, so its chip shows 250.
        val s = state(pipelineRun = Binding("checkout", statusEntries = mapOf(
            StatusKeyFactory.bindingKey(1, "logout") to RunStatusEntry("logout", NodeType.FAILED, RunState.Failed, 100, 350))))
        assertEquals("login", s.reportUnitName("login"))
        // Names and sources also resolve through translations: inl from checkout gives "Inline",
        // and cx from c1 gives "chain src". An unknown id gives null.
        assertEquals("Inline", s.reportUnitName("inl"))
        assertEquals("chain src", s.reportUnitSource("cx"))
        assertNull(s.reportUnitName("nope"))
        val ctx = newReport(s, buildSummaries(s, "checkout"))
        // The report reads the flow's own source text.
        assertEquals("tap login", ctx.unitSource("login"))
        // login has no entry in the binding, so its chip takes Passed from runStatuses and shows
        // no duration.
        assertEquals(listOf(RunUnitChip("login", RunState.Passed, null), RunUnitChip("logout", RunState.Failed, 250)), ctx.units)
        // With empty runStatuses, smoke's only step is Idle. An unknown pipeline gives null.
        assertEquals(listOf(RunUnitChip("login", RunState.Idle, null)), buildSummaries(state(emptyMap()), "smoke"))
        assertNull(buildSummaries(s, "nope"))
    }

    @Test
    fun `RunSummarizer folds suite rows`() {
        // r2 (chain c1) and r1 (pipeline checkout) share suite s1. r2 carries commit abc and r1
        // carries branch main. r3 belongs to no suite.
        val o = CaseOutcome("t", true)
        val rows = listOf(
            RunHistoryEntry("r2", "c1", "C1", RunKind.CHAIN, 1_200, 800, listOf(o), "s1", gitCommit = "abc"),
            RunHistoryEntry("r1", "checkout", "Checkout", RunKind.PIPELINE, 1_000, 500, listOf(o), "s1", "main"),
            RunHistoryEntry("r3", "smoke", "Smoke", RunKind.PIPELINE, 3_000, 100),
        )
        // A row outside any suite stands alone; its 3_100 is the start of 3_000 plus the duration
        // of 100.
        assertEquals(CaseRun("r3", "Smoke", RunTargetKind.PIPELINE, 3_100, 100, emptyList(), null, null), RunSummarizer.summarizeLatest(rows, "smoke"))
        // c1's latest row is in s1, so the whole suite is folded together. It ends at 1_200 + 800
        // = 2_000, takes 2_000 − 1_000 = 1_000, joins both outcomes, and takes main from r1 and
        // abc from r2.
        assertEquals(CaseRun("s1", "Regression suite", RunTargetKind.SUITE, 2_000, 1_000, listOf(o, o), "main", "abc"), RunSummarizer.summarizeLatest(rows, "c1"))
        assertEquals(RunTargetKind.CHAIN, RunSummarizer.toCaseRun(rows[0]).kind)
        assertNull(RunSummarizer.summarizeSuite(rows, "s9"))
        assertNull(RunSummarizer.summarizeLatest(rows, "nope"))
    }

    @Test
    fun `status tones, names and durations`() {
        Locale.setDefault(Locale.ROOT)
        // RunState entries in order: idle and skipped map to Off, running to Running, passed to
        // Pass, failed to Fail.
        assertEquals(listOf(StatusTone.Off, StatusTone.Running, StatusTone.Pass, StatusTone.Fail, StatusTone.Off), RunState.entries.map(::toStatusTone))
        assertEquals("idle running passed failed skipped", RunState.entries.joinToString(" ", transform = ::statusName))
        // Under a second the value shows in ms, under a minute in seconds with one decimal, and
        // beyond that as minutes and seconds.
        assertEquals(listOf("999ms", "1.5s", "2m 5s"), listOf(999L, 1_500L, 125_000L).map(::formatDuration))
        // A negative value shows 0.0 s. 59_960 rounds to 60.0 s but stays in seconds. 125_000
        // reads 2 m 5 s.
        assertEquals(listOf("0.0 s", "60.0 s", "2 m 5 s"), listOf(-5L, 59_960L, 125_000L).map(DurationFormatter::formatDuration))
        // With the second argument 0, 30 s reads "just now". 5_400_000 ms, which is 1.5 h, reads
        // "1 h ago", and 169_200_000 ms, which is 47 h, reads "1 d ago", so partial units are
        // dropped.
        assertEquals(listOf("just now", "1 h ago", "1 d ago"), listOf(30_000L, 5_400_000L, 169_200_000L).map { DurationFormatter.formatAgo(it, 0) })
    }
}
