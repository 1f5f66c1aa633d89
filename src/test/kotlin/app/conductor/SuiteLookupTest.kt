/*
 * Checks the suite lookup layer against one shared FlowKey fixture: the ResolvedScope summary
 * built from its index, the three resolvers and their version checks against pipeline and chain
 * runs, tree status reads, verdict precedence and entry counts. The suite function fills in the
 * step types of pipeline "checkout", and each test wraps the fixture in state together with an
 * optional pipeline run or chain run.
 */
package app.conductor

import app.conductor.NodeType.FAILED
import app.conductor.NodeType.MIXED
import app.conductor.NodeType.NONE
import app.conductor.NodeType.PARTIAL
import app.conductor.NodeType.PASSED
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.junit.jupiter.api.Test

/**
 * K, W and X are suite keys, and B shares K's name under BY_NAME, so keys with equal names stay
 * apart by source.
 */
private val K = FlowKey.of(ActionSource.SUITE, "nightly")
private val W = FlowKey.of(ActionSource.SUITE, "weekly")
private val X = FlowKey.of(ActionSource.SUITE, "x")
private val B = FlowKey.of(ActionSource.BY_NAME, "nightly")

/** Suite "nightly" runs pipeline "checkout": its steps 0 and 1 got [checkout]. */
private fun suite(vararg checkout: NodeType) = FlowKey(
    names = listOf(K), isSuite = true, version = 5,
    indexLists = mapOf(
        K to listOf(SuiteNode(0, "nightly", 0), SuiteNode(0, "checkout", 1), SuiteNode(1, "checkout", 1)),
        W to listOf(SuiteNode(0, "weekly", 0), SuiteNode(0, "smoke", 1)),
        X to listOf(SuiteNode(0, "x", 0)),
    ),
    indexMaps = mapOf(K to mapOf(7 to 1)), selected = mapOf(K to 7), nameIndex = mapOf(W to mapOf(3 to "smoke")),
    types = mapOf(K to mapOf(7 to listOf(NONE, *checkout)), W to mapOf(3 to listOf(NONE, MIXED))),
    entriesByKey = mapOf(K to listOf(Entry("e", "checkout", 0), Entry("h", "checkout", 1, isHidden = true), Entry("e", "other", 0))),
    variants = mapOf(K to "v2"), defaultVariants = mapOf(B to mapOf("d" to "Default")),
    variantEntries = mapOf(
        K to mapOf("v2" to mapOf(0 to listOf(Entry("a", "checkout", 0), Entry("b", "checkout", 0)),
            1 to listOf(Entry("h", "checkout", 1, isHidden = true)), 2 to listOf(Entry("z", "other", 0)), 9 to listOf(Entry("y", "checkout", 9)))),
        B to mapOf("d" to mapOf(0 to listOf(Entry("s", "nightly", 0)), 1 to listOf(Entry("s", "nightly", 1)))),
    ),
)

/**
 * In the fixture, only K is listed in names, K selects index 7 and W has only a name index, which
 * the tests use to show which keys feed which lookups.
 */
class SuiteLookupTest {
    @Test
    fun `ResolvedScope summarizes the suite index`() {
        val scope = ResolvedScope.create(suite(PASSED, FAILED))
        // Depth 0 is all NONE and feeds no primary entry; W has no selection and uses its name index; X has neither.
        assertEquals(mapOf("checkout" to mapOf(0 to PASSED, 1 to FAILED), "smoke" to mapOf(0 to MIXED)), scope.primary)
        // Secondary is keyed by suite name rather than by pipeline, and nightly's 1 is FAILED out
        // of its PASSED and FAILED steps.
        assertEquals(mapOf("nightly" to mapOf(0 to NONE, 1 to FAILED), "weekly" to mapOf(0 to NONE, 1 to MIXED)), scope.secondary)
        // Only keys listed in names appear here, even though W and X are also indexed.
        assertEquals(setOf("nightly"), scope.names)
        assertEquals(5L, scope.version)
        // Both a null key and an empty names list return the shared EMPTY instance, not a new
        // empty scope.
        assertSame(ResolvedScope.EMPTY, ResolvedScope.create(null))
        assertSame(ResolvedScope.EMPTY, ResolvedScope.create(suite().copy(names = emptyList())))
        // Parsing splits a key back into its source and name, and a bare name with no source gives
        // null.
        assertEquals(Pair(ActionSource.SUITE, "nightly"), FlowKey.parse(K))
        assertNull(FlowKey.parse("nightly"))
    }

    @Test
    fun `resolvers and their version checks`() {
        val s = state(suite = suite(PASSED, FAILED))
        assertEquals(mapOf(0 to PASSED, 1 to FAILED), resolveFirst(s, "checkout"))
        // Smoke comes only from W, which is not a member, so the first resolver has nothing for
        // it.
        assertNull(resolveFirst(s, "smoke"))
        // An incomplete index leaves it to the summary, unless the name is a member or a run is as new.
        val partial = s.copy(suiteProgress = suite(PASSED, FAILED).copy(names = listOf(K, W)))
        assertNull(resolveFirst(partial, "checkout"))
        assertEquals(mapOf(0 to MIXED), resolveFallback(partial, "smoke"))
        // The suite is at version 5, so a smoke pipeline run at 4 is older and the fallback still
        // answers, while a run at 5 makes it step aside.
        assertEquals(mapOf(0 to MIXED), resolveFallback(partial.copy(pipelineRunStatus = Binding("smoke", version = 4)), "smoke"))
        assertNull(resolveFallback(partial.copy(pipelineRunStatus = Binding("smoke", version = 5)), "smoke"))
        // Weekly is a suite name, not a pipeline name, so the fallback gives null.
        assertNull(resolveFallback(partial, "weekly"))
        // A suite root gets its map even as a member; another name yields to a live chain run as new.
        assertEquals(mapOf(0 to NONE, 1 to FAILED), resolveDirect(s, "nightly"))
        // Same version rule as the fallback: a chain run at 4 keeps the suite map and one at 5
        // wins.
        assertEquals(mapOf(0 to NONE, 1 to MIXED), resolveDirect(s.copy(chainRunState = ChainRunState("w", "weekly", version = 4)), "weekly"))
        assertNull(resolveDirect(s.copy(chainRunState = ChainRunState("w", "weekly", version = 5)), "weekly"))
    }

    @Test
    fun `tree status reads the suite first`() {
        val s = state(suite = suite(PASSED, FAILED))
        // The aggregate for checkout is the combination of PASSED and FAILED; swapping FAILED for
        // MIXED gives MIXED.
        assertEquals(FAILED, s.aggregateStatus("checkout"))
        assertEquals(MIXED, state(suite = suite(PASSED, MIXED)).aggregateStatus("checkout"))
        // Step 1 of checkout reports FAILED under whatever name is asked for.
        assertEquals(RunStatusEntry("logout", FAILED), s.findStepStatus("checkout", 1, "logout"))
        assertEquals(FAILED, s.getDerivedStatus("nightly"))
        assertEquals(MIXED, s.getChainStepStatus("weekly", 1, "x"))
        // Weekly and smoke are left out because W is not in names.
        assertEquals(setOf("nightly", "checkout"), collectNames(s))
    }

    @Test
    fun `verdict precedence`() {
        fun list(vararg v: NodeType) = combineList(v.toList())
        // combineList ranks FAILED over PARTIAL over PASSED; PASSED with MIXED gives MIXED, MIXED
        // with NONE gives PARTIAL, and an empty list gives NONE.
        assertEquals(listOf(FAILED, PARTIAL, PASSED, MIXED, PARTIAL, NONE),
            listOf(list(FAILED, PARTIAL), list(PARTIAL, PASSED), list(PASSED, PASSED), list(PASSED, MIXED), list(MIXED, NONE), list()))
        // combineVerdicts gives FAILED when any FAILED is present and MIXED for MIXED with PASSED,
        // but NONE for MIXED with NONE, for a lone PASSED and for an empty list.
        assertEquals(listOf(FAILED, MIXED, NONE, NONE, NONE),
            listOf(listOf(MIXED, FAILED), listOf(MIXED, PASSED), listOf(MIXED, NONE), listOf(PASSED), emptyList<NodeType>()).map(::combineVerdicts))
    }

    @Test
    fun `entry lookups and counts`() {
        val s = state(suite = suite(PASSED, FAILED))
        // Position 2 is another owner's and 9 lies past the flat list; hidden entries are not counted.
        assertEquals(mapOf("a" to 1, "b" to 1), countEntries(s, "checkout"))
        // Step 0 returns the variant entries a and b, and step 5 has no entries.
        assertEquals(listOf("a", "b"), findItems(s, "checkout", 0, "v").map { it.key })
        assertEquals(emptyList(), findItems(s, "checkout", 5, "v"))
        assertEquals(mapOf("a" to 1, "b" to 1), getCounts(s, "checkout"))
        // A pipeline run supplies items through a status key built from step and name, and counts
        // from its own countMap.
        val run = Binding("checkout", statusMap = mapOf(StatusKeyFactory.create(0, "v") to RunStatusEntry("v", entries = listOf(Entry("q", "checkout", 0)))),
            countMap = mapOf("q" to 3))
        assertEquals(listOf("q"), findItems(state(pipelineRun = run), "checkout", 0, "v").map { it.key })
        assertEquals(mapOf("q" to 3), getCounts(state(pipelineRun = run), "checkout"))
        // With only a pipeline run and no suite, countEntries gives null while getCounts still
        // uses the run's countMap.
        assertNull(countEntries(state(pipelineRun = run), "checkout"))
        // The default variant, and one entry under two indices counted twice.
        assertEquals(mapOf("s" to 2), getSectionCounts(s, "nightly"))
        // Chain step counts are returned only for the chain's own name, c9; any other name gets an
        // empty map.
        val chain = ChainRunState("c", "c9", stepCounts = mapOf("x" to 1))
        assertEquals(mapOf("x" to 1), getSectionCounts(state(chainRun = chain), "c9"))
        assertEquals(emptyMap(), getSectionCounts(state(chainRun = chain), "c8"))
    }
}
