package app.conductor

import ge.devtool.app.model.ConnectedDevice
import java.io.File

/**
 * The set of callbacks the execution panels invoke for user actions.
 */
data class ConductorActions(
    // --- Flow actions ---
    val runFlow: (String) -> Unit,
    val runFlowWithRestart: (String) -> Unit,
    /** Run a flow with suite coverage recorded. Param: flow path. */
    val runFlowWithCoverage: (String) -> Unit = {},
    val runMutation: (String) -> Unit,
    /** Test one package's mutations inside a scenario run. Param: package path. */
    val runScenarioMutation: (String) -> Unit = {},
    /** Test one chain's mutations. Param: chain name. */
    val runChainMutation: (String) -> Unit = {},
    /**
     * Show a node's run status or run history. Params: run-key tag
     * ("pkg:…"/"flow:…"/"pipeline:…"/"chain:…") and row key.
     */
    val showHistory: (String, String) -> Unit = { _, _ -> },
    /** Open one run's coverage report. Params: report, report folder. */
    val openRunCoverage: (CoverageReport, String) -> Unit = { _, _ -> },
    val showMutation: () -> Unit = {},
    val stopMutation: () -> Unit = {},
    /** Run a flow starting from a line. Params: flow path, line. */
    val runFlowFromLine: (String, Int) -> Unit,
    /** Run a piece of source; returns a callback that stops the run. Absent when not supported. */
    val runSource: ((String, () -> Unit) -> () -> Unit)? = null,
    val stopFlow: (String) -> Unit,
    val clearFlowRunStatus: (String) -> Unit,
    /** Run a package's whole pipeline. */
    val runPipeline: (String) -> Unit,
    val runPipelineWithRestart: (String) -> Unit,
    /** Run a pipeline with suite coverage recorded. */
    val runPipelineWithCoverage: (String) -> Unit = {},
    /** Run the pipeline starting from a step index. */
    val runPipelineFromStep: (String, Int) -> Unit,
    val stopPipeline: () -> Unit,
    val clearPipelineRunStatus: (String) -> Unit,
    /** Run a chain's whole tree. */
    val runChain: (String) -> Unit,
    val runChainWithRestart: (String) -> Unit,
    val runChainWithCoverage: (String) -> Unit = {},
    val togglePipelineMockGroup: (String, String) -> Unit,
    /** Set a scenario's case key. Params: scenario, case key (nullable). */
    val setScenarioCaseKey: (String, String?) -> Unit = { _, _ -> },
    /** Tag a scenario. Params: scenario, tags. */
    val setScenarioTags: (String, List<String>) -> Unit = { _, _ -> },
    /** Tag a chain. Params: chain, tags. */
    val setChainTags: (String, List<String>) -> Unit = { _, _ -> },
    /** Add tags to many items at once. */
    val saveProjectTags: (List<ProjectItem>, Set<String>) -> Unit = { _, _ -> },
    /** A chain's case coverage, or null when there is none. */
    val chainCaseCoverage: (String) -> CaseCoverage? = { null },
    /**
     * Add one watcher to the named source; params: watcher, key
     * ("flow:…" / "pkg:…"). Returns an error to display, or null when added.
     */
    val addWatcher: (Watcher, String) -> String? = { _, _ -> null },
    /** Remove one watcher from the named source. Params: watcher, key. */
    val removeWatcher: (Watcher, String) -> Unit = { _, _ -> },
    /** Set one watcher's max runs. Params: watcher, key, max. */
    val setWatcherMaxRuns: (Watcher, String, Int) -> Unit = { _, _, _ -> },
    val toggleChainMockGroup: (String, String) -> Unit,
    val stopChain: () -> Unit,
    /** Stop the whole running suite. */
    val stopSuite: () -> Unit,
    /** Clear a chain's run status. */
    val clearChainRunState: (String) -> Unit,
    /** What FlowPermissions hands out for a node: nothing, the root run's action, or chaining. */
    val noAction: () -> Unit = {},
    val rootAction: () -> Unit = {},
    val chainAction: () -> Unit = {},

    // --- Device / project actions ---
    val selectDevice: (ConnectedDevice?) -> Unit,
    val refreshDevices: () -> Unit,
    val createFlow: (String, String, String, String) -> String?,
    val updateFlowSource: (String, String) -> Unit,
    val renameFlow: (String, String) -> Unit,
    val renamePackage: (String, String) -> Unit,
    val deletePackage: (String) -> Unit,
    val createPackage: (String, String, String?) -> String?,
    val deleteFlow: (String) -> Unit,
    val deletePipeline: (String) -> Unit,
    val renamePipeline: (String, String) -> Unit,
    val renameChain: (String, String) -> Unit,
    val deleteChain: (String) -> Unit,
    val undo: () -> String? = { null },
    val moveFlowInPipeline: (String, Int, Int) -> Unit,
    val movePipelineInChain: (String, Int, Int) -> Unit,
    val addFlowToPipeline: (String, String) -> Unit,
    val addInlineFlowToPipeline: (String, String, String) -> String?,
    val updateInlineFlow: (String, String, String, String) -> Unit,
    val addPipelineToChain: (String, String) -> Unit,
    val addFlowToChain: (String, String) -> Unit,
    val addChainToChain: (String, String) -> Unit,
    val addInlineFlowToChain: (String, String, String) -> String?,
    val updateInlineFlowInChain: (String, String, String, String) -> Unit,
    val moveFlowsToPackage: (List<String>, String) -> Unit,
    val exportPipelineBundle: (String) -> Result<String>,
    val exportChainBundle: (String) -> Result<String>,
    val createPipeline: (String, String, String?) -> String?,

    // --- Transfer ---
    val scenarioFolders: ScenarioCallbacks = ScenarioCallbacks(),
    val transfer: ClickHandlers = ClickHandlers(),

    // --- E2E: chain creation & restructuring ---
    val createChain: (String, String) -> String?,
    val createModule: (String) -> String?,
    val renameModule: (String, String) -> Unit,
    val deleteModule: (String) -> Unit,
    val removeFlowFromPipeline: (String, Int) -> Unit,
    val removePipelineFromChain: (String, Int) -> Unit,
    // --- E2E: scheduling ---
    val setPipelineSchedule: (String, Schedule?) -> Unit,
    val setChainSchedule: (String, Schedule?) -> Unit,
    // --- E2E: per-node dataSets ---
    val setPipelineStepConfig: (String, Int, String, StepConfig) -> Unit,
    val setChainSlotConfig: (String, Int, String, StepConfig) -> Unit,
    // --- Create-then-add ---
    val createAndAddToPipeline: (String, String, String?) -> Unit,
    val createAndAddToChain: (String, String, String?) -> Unit,
    val exportProjectZip: (File) -> Result<File>,
)
