/*
 * Immutable data model for runs: enums for verdicts, run states, kinds and phases; definitions of
 * flows, packages, pipelines, pipeline folders and chains; and the live and stored records of
 * runs. The live records nest. A Binding maps StatusKeyFactory step keys to RunStatusEntry values,
 * while a ChainRunState keeps only a NodeType per step key. StatusMerger.resolveStatus reads a
 * Binding's state, status and those entries. RunStatusEntry, Binding and ChainRunState each carry
 * an optional CoverageReport, which CoverageFactory chooses between. Every type is a data class of
 * vals, so a change means a copy, and the defaults describe an idle, empty run.
 */
package app.conductor

import ge.devtool.app.model.CaseOutcome

/** A tree node's verdict; [FLOW] marks a run whose root node is a flow. */
enum class NodeType { NONE, UNDECIDED, OK, FAILED, PASSED, MIXED, PARTIAL, FLOW }

/** A run's live state. */
enum class RunState { Idle, Running, Passed, Failed, Skipped }

/**
 * The kind of a stored run, read from RunHistoryEntry.kind. It has no suite value: a suite run is
 * stored as one PIPELINE or CHAIN row per member, and those rows share a suiteId.
 */
enum class RunKind { PIPELINE, CHAIN }

/** What the program is busy with: a run, other work, or nothing. */
enum class WorkPhase { Run, OtherWork, Idle }

/** The source part of a suite index key (see [FlowKey.of]). */
enum class ActionSource { FLOW, CHAIN, PRIMARY, SECONDARY, SUITE, BY_NAME }

/** A flow (unit): [packageName] null for a flow at the root of project [root]. */
data class FlowDef(
    val id: String,
    val name: String,
    val label: String = name,
    val packageName: String? = null,
    val root: String = "",
    val moduleId: String? = null,
    val packageId: String? = null,
    val source: String = "",
)

/** A package; [parent] names the enclosing package, null at the root of project [root]. */
data class PackageDef(
    val id: String,
    val name: String,
    val parent: String? = null,
    val root: String = "",
    val index: Int = 0,
    val moduleId: String? = null,
)

/**
 * A pipeline (scenario): its steps by flow name, the folder ([folderId], a folder's name) it sits
 * in, and its inline flows by name.
 */
data class ClassInfo(
    val id: String,
    val name: String,
    val label: String = name,
    val packageName: String? = null,
    val folderId: String? = null,
    val packageId: String? = null,
    val order: Int = 0,
    val stepRefs: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val translations: Map<String, FlowDef> = emptyMap(),
)

/** A pipeline folder in package [group]; [parent] names the enclosing folder. */
data class PipelineFolderDef(
    val name: String,
    val group: String,
    val parent: String? = null,
    val index: Int = 0,
)

/** A chain: steps are `flow::`, `chain::` or external refs, or pipeline names (see [RefPrefixes]). */
data class ChainDef(
    val id: String,
    val name: String,
    val label: String = name,
    val packageName: String? = null,
    val moduleId: String? = null,
    val stepRefs: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val translations: Map<String, FlowDef> = emptyMap(),
)

/**
 * Carries nothing beyond its id, so two ModuleDef values with the same id are equal and hash
 * alike.
 */
data class ModuleDef(val id: String)

/**
 * Equality rests on the tag list as a whole, order and duplicates included, since List equality
 * compares element by element.
 */
data class SuiteDef(val tags: List<String>)

/** One run status: its verdict, live state and times, and the entries listed under it. */
data class RunStatusEntry(
    val name: String,
    val status: NodeType = NodeType.NONE,
    val state: RunState = RunState.Idle,
    val startTimeMs: Long = 0L,
    val endTimeMs: Long = 0L,
    val entries: List<Entry> = emptyList(),
    val coverageSource: CoverageReport? = null,
) {
    /** Zero or negative while the run has not ended. */
    val durationMs: Long get() = endTimeMs - startTimeMs
}

/**
 * A pipeline run, live or past: its verdict and state, its step statuses under
 * [StatusKeyFactory.bindingKey], the entries under [StatusKeyFactory.create] and their counts.
 */
data class Binding(
    val name: String,
    val key: String = name,
    val type: NodeType = NodeType.NONE,
    val status: NodeType = NodeType.NONE,
    val state: RunState = RunState.Idle,
    val startTimeMs: Long = 0L,
    val endTimeMs: Long = 0L,
    val version: Long = 0L,
    val statusEntries: Map<String, RunStatusEntry> = emptyMap(),
    val statusMap: Map<String, RunStatusEntry> = emptyMap(),
    val countMap: Map<String, Int> = emptyMap(),
    val coverageSource: CoverageReport? = null,
)

/**
 * The chain run: the pipeline it is on, the flows and chains it requires, its step statuses under
 * [StatusKeyFactory.chainStepKey]. [endTimeMs] is 0 while it runs.
 */
data class ChainRunState(
    val id: String,
    val name: String,
    val status: NodeType = NodeType.NONE,
    val state: RunState = RunState.Idle,
    val pipelineName: String? = null,
    val requiredFlows: Set<String> = emptySet(),
    val requiredChains: Set<String> = emptySet(),
    val stepStatuses: Map<String, NodeType> = emptyMap(),
    val stepCounts: Map<String, Int>? = null,
    val startTimeMs: Long = 0L,
    val endTimeMs: Long = 0L,
    val progress: Long = 0L,
    val runCount: Long = 0L,
    val version: Long = 0L,
    val coverageSource: CoverageReport? = null,
)

/** One stored run of [target]; rows of one suite run share [suiteId]. */
data class RunHistoryEntry(
    val runId: String,
    val target: String,
    val label: String,
    val kind: RunKind,
    val endedAtMs: Long,
    val durationMs: Long,
    val outcomes: List<CaseOutcome> = emptyList(),
    val suiteId: String? = null,
    val gitBranch: String? = null,
    val gitCommit: String? = null,
)

/** A run's coverage: how many of [total] items it covered. */
data class CoverageReport(val covered: Int = 0, val total: Int = 0)

/**
 * Like ModuleDef, only a name, so configs with equal names compare equal.
 */
data class DeviceConfig(val name: String)

// The host's own types, which this library only passes along.
interface RunHistoryDashboard
/**
 * These interfaces declare no members, so code in this package can hold and hand on their
 * instances but never read anything from them.
 */
interface DeviceProblem
interface ParamProfile
interface Translations
interface ServerStatus
interface MutationRun
interface ProjectItem
interface CaseCoverage
interface Watcher
interface StepConfig
interface SummaryData
