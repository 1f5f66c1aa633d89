/*
 * Holds one snapshot of the conductor's state: flows, packages, pipelines, folders, chains, run
 * results, devices, profiles and actions, all as read-only properties. Its query methods filter
 * and sort these lists for tree views, and derive run verdicts and coverage from them. Status
 * lookups try sources in a fixed order: permission and override checks from resolveFallback or
 * resolveDirect, then the live pipeline binding or a past scenario run, then per-step entries in
 * runStatuses. Chain verdicts recurse through "chain::" references, and a visited set stops
 * cycles. Lazy properties are computed once per instance, so a copy computes them again.
 */
package app.conductor

import ge.devtool.app.model.ConnectedDevice

data class ConductorState(
    val flows: List<FlowDef>,
    val packages: List<PackageDef>,
    val pipelines: List<ClassInfo>,
    val pipelineFolders: List<PipelineFolderDef>,
    val chains: List<ChainDef>,
    val modules: List<ModuleDef>,
    val runStatuses: Map<String, RunStatusEntry>,
    val pipelineRunStatus: Binding?,
    val chainRunState: ChainRunState?,
    val runHistory: List<RunHistoryEntry>,
    val runHistoryDashboard: RunHistoryDashboard,
    val devices: List<ConnectedDevice>,
    val deviceToolProblems: Set<DeviceProblem>,
    val devicesRefreshing: Boolean,
    val selectedDevice: ConnectedDevice?,
    val deviceConfigProfiles: List<DeviceConfig>,
    val paramProfiles: List<ParamProfile>,
    val activeParamProfile: ParamProfile?,
    val translations: Translations?,
    val serverStatus: ServerStatus,
    val wsConnected: Boolean,
    val mutationRun: MutationRun?,
    val pastScenarioRuns: Map<String, Binding>,
    val suiteProgress: FlowKey?,
    private val latestCoverage: Map<String, CoverageReport>,
    val projectTags: List<ProjectTag>,
    val suites: List<SuiteDef>,
    val actions: ConductorActions,
) {

    /**
     * Combines the stored coverage snapshot for name with its runStatuses entry; either may be
     * null when nothing is recorded.
     */
    fun coverageOf(name: String): CoverageReport =
        CoverageFactory.create(
            coverageSnapshot = latestCoverage[name],
            runEntry = runStatuses[name],
        )

    /**
     * Uses the live or past binding for this pipeline; the run counts as finished only when its
     * status is OK or FAILED.
     */
    fun pipelineCoverageOf(pipelineName: String): CoverageReport {
        val bindingEntry = findPipelineRunStatus(pipelineName)
        // With no binding, both comparisons see null, so finished is false.
        val finished = bindingEntry?.status == NodeType.OK || bindingEntry?.status == NodeType.FAILED
        return CoverageFactory.create(
            coverageSnapshot = latestCoverage[pipelineName],
            bindingCoverage = bindingEntry?.coverageSource,
            isRunFinished = finished,
        )
    }

    /**
     * Chain run data is used only when the active chain run has this name; the run counts as
     * finished once runCount is above zero, otherwise false.
     */
    fun chainCoverageOf(chainName: String): CoverageReport {
        val chainState = chainRunState?.takeIf { it.name == chainName }
        return CoverageFactory.create(
            coverageSnapshot = latestCoverage[chainName],
            bindingCoverage = chainState?.coverageSource,
            isRunFinished = chainState?.let { it.runCount > 0L } ?: false,
        )
    }

    /**
     * Evaluated on first access and cached, so it reflects suiteProgress as it was when this
     * instance was built.
     */
    val progressSummary by lazy { ResolvedScope.create(suiteProgress) }
    /**
     * Returns only direct children of packageName, sorted ascending by index; sortedWith is
     * stable, so equal indices keep list order.
     */
    fun packagesIn(packageName: String): List<PackageDef> =
        packages.filter { it.parent == packageName }.sortedWith(PackageIndexComparator())

    fun flowsOf(packageName: String): List<FlowDef> =
        flows.filter { it.packageName == packageName }.sortedWith(FlowNameComparator())

    /**
     * Counts flows placed directly in the package plus those in every descendant package,
     * recursing through packagesIn. Example: P holds 2 flows and child Q holds 3, so the count for
     * P is 5.
     */
    fun countFlowsIn(packageName: String): Int =
        flowsOf(packageName).size + packagesIn(packageName).sumOf { countFlowsIn(it.name) }

    /**
     * Top-level packages of one project: no parent and a root equal to projectName.
     */
    fun rootPackagesOf(projectName: String): List<PackageDef> =
        packages.filter { it.parent == null && it.root == projectName }.sortedWith(PackageOrderComparator())

    /**
     * Flows with no package in one project, sorted by label without regard to case.
     */
    fun rootFlowsOf(projectName: String): List<FlowDef> =
        flows.filter { it.packageName == null && it.root == projectName }.sortedWith(ChainNameComparator())

    /**
     * Lists every pipeline in the package whatever its folder; reachablePipelines is the variant
     * that drops foldered ones.
     */
    fun pipelinesIn(packageName: String): List<ClassInfo> =
        pipelines.filter { it.packageName == packageName }.sortedWith(DeviceIndexComparator())

    fun reachablePipelines(packageName: String): List<ClassInfo> {
        // Pipelines are kept when they have no folderId or when their folderId names a folder
        // outside this group.
        val groupFolders = pipelineFolders.filter { it.group == packageName }.mapTo(HashSet()) { it.name }
        // Example: group G holds folder F. A pipeline with folderId F is dropped, while one with
        // folderId null or naming a folder outside G is kept.
        return pipelines
            .filter { it.packageName == packageName && (it.folderId == null || it.folderId !in groupFolders) }
            .sortedWith(DeviceSortComparator())
    }

    /**
     * Top-level folders of a group, meaning parent is null.
     */
    fun rootFoldersOf(packageName: String): List<PipelineFolderDef> =
        pipelineFolders.filter { it.group == packageName && it.parent == null }.sortedWith(StepOrderComparator())

    /**
     * Direct child folders only, matched by parent name across all groups.
     */
    fun subFoldersOf(folderName: String): List<PipelineFolderDef> =
        pipelineFolders.filter { it.parent == folderName }.sortedWith(StepIndexComparator())

    /**
     * Returns pipelines whose folderId equals folderName exactly; pipelines in subfolders are not
     * included, unlike countPipelinesIn.
     */
    fun pipelinesUsingChain(folderName: String): List<ClassInfo> =
        pipelines.filter { it.folderId == folderName }.sortedWith(DeviceOrderComparator())

    /**
     * Walks the folder tree below folderName without recursion and counts pipelines whose folderId
     * names that folder or any folder beneath it. For example, if A contains B and one pipeline
     * each references A and B, the count for A is 2 and for B is 1.
     */
    fun countPipelinesIn(folderName: String): Int {
        // Built once per call, so each folder's children are found by map lookup instead of
        // rescanning pipelineFolders.
        val byParent = pipelineFolders.groupBy { it.parent }
        val seen = HashSet<String>()
        // The start folder goes into seen as well, so pipelines placed directly in it are counted.
        val frontier = ArrayDeque(listOf(folderName))
        while (frontier.isNotEmpty()) {
            val name = frontier.removeLast()
            // add returns false for a name already visited, so a folder reached twice, or a parent
            // cycle, is expanded only once.
            if (!seen.add(name)) continue
            byParent[name].orEmpty().forEach { frontier.addLast(it.name) }
        }
        return pipelines.count { it.folderId in seen }
    }

    /**
     * Not sorted; results keep the order of the chains list.
     */
    fun chainsIn(packageName: String): List<ChainDef> =
        chains.filter { it.packageName == packageName }

    /**
     * find returns the first match, so with duplicate names the later entries are never returned.
     */
    fun findFlow(name: String): FlowDef? =
        flows.find { it.name == name }

    fun findPipeline(name: String): ClassInfo? =
        pipelines.find { it.name == name }

    fun findChain(name: String): ChainDef? =
        chains.find { it.name == name }

    /**
     * Returns null when the flow is missing, has no package, or its package name matches no
     * PackageDef.
     */
    fun findPackageOfFlow(flowName: String): PackageDef? =
        findFlow(flowName)?.packageName?.let { packageName ->
            packages.find { it.name == packageName }
        }

    /**
     * A name with no entry reads as NONE.
     */
    fun getRunStatus(name: String): NodeType =
        runStatuses[name]?.status ?: NodeType.NONE

    /**
     * Reports UNDECIDED as NONE, so an undecided flow neither fails nor completes a chain.
     */
    private fun normalizeStatus(name: String): NodeType =
        getRunStatus(name).let { if (it == NodeType.UNDECIDED) NodeType.NONE else it }

    /**
     * True only when a chain run and a pipeline run both exist, the running pipeline is name, and
     * name is the chain's pipelineName or one of its requiredFlows.
     */
    fun isChainActive(name: String): Boolean {
        val active = chainRunState ?: return false
        val currentPipeline = pipelineRunStatus?.name ?: return false
        if (currentPipeline != name) return false
        return active.pipelineName == name || name in active.requiredFlows
    }

    /**
     * A chain required by the active run that is not the active chain itself.
     */
    private fun isInheritedChain(chainName: String): Boolean {
        val active = chainRunState ?: return false
        return chainName != active.name && chainName in active.requiredChains
    }

    /**
     * Sources are tried in order: a permission hit returns UNDECIDED, then fallback verdicts are
     * combined, then the live or past binding, and finally the step statuses.
     */
    fun aggregateStatus(pipelineName: String): NodeType {
        if (FlowPermissions.canAccess(this, ActionSource.FLOW, pipelineName)) return NodeType.UNDECIDED
        val resolved = resolveFallback(this, pipelineName)
        if (resolved != null) return combineVerdicts(resolved.values)

        val binding = findPipelineRunStatus(pipelineName)
        if (binding != null) return StatusMerger.resolveStatus(binding)

        val pipeline = findPipeline(pipelineName) ?: return NodeType.NONE
        // Step refs are looked up directly in runStatuses; a missing ref counts as NONE.
        val statuses = pipeline.stepRefs.map { getRunStatus(it) }
        // UNDECIDED is checked before FAILED. Examples: [OK, UNDECIDED, FAILED] gives UNDECIDED,
        // [OK, FAILED] gives FAILED, [OK, NONE] gives NONE, and an empty list gives NONE.
        return when {
            statuses.any { it == NodeType.UNDECIDED } -> NodeType.UNDECIDED
            statuses.any { it == NodeType.FAILED } -> NodeType.FAILED
            statuses.all { it == NodeType.OK } && statuses.isNotEmpty() -> NodeType.OK
            else -> NodeType.NONE
        }
    }

    /**
     * An UNDECIDED verdict is replaced by the past scenario run's resolved status, or by NONE when
     * no past run exists.
     */
    private fun resolveStatus(name: String): NodeType {
        val direct = aggregateStatus(name)
        return if (direct == NodeType.UNDECIDED) {
            pastScenarioRuns[name]?.let(StatusMerger::resolveStatus) ?: NodeType.NONE
        } else direct
    }

    fun getStepStatus(scopeName: String, stepIndex: Int, stepName: String): NodeType =
        findStepStatus(scopeName, stepIndex, stepName)?.status ?: NodeType.NONE

    /**
     * Lookup order: a fallback verdict at stepIndex, wrapped in a new entry named stepName; then
     * the binding's entry under its binding key; then runStatuses by stepName, with UNDECIDED
     * entries returned as null.
     */
    fun findStepStatus(scopeName: String, stepIndex: Int, stepName: String): RunStatusEntry? {
        resolveFallback(this, scopeName)?.get(stepIndex)?.let {
            return RunStatusEntry(name = stepName, status = it)
        }
        findPipelineRunStatus(scopeName)
            ?.statusEntries
            ?.get(StatusKeyFactory.bindingKey(stepIndex, stepName))
            ?.let { return it }
        val direct = runStatuses[stepName]
        return direct?.takeIf { it.status != NodeType.UNDECIDED }
    }

    /**
     * An override at stepIndex comes first, then the active chain's own step statuses when the
     * names match; only after those does the reference prefix decide.
     */
    fun getChainStepStatus(scopeName: String, stepIndex: Int, stepName: String): NodeType {
        resolveDirect(this, scopeName)?.get(stepIndex)?.let { return it }
        chainRunState?.takeIf { it.name == scopeName }
            ?.stepStatuses
            ?.get(StatusKeyFactory.chainStepKey(stepIndex, stepName))
            ?.let { return it }
        return when {
            // Example: "flow::login" resolves to normalizeStatus("login").
            stepName.startsWith("flow::") -> normalizeStatus(stepName.removePrefix("flow::"))
            RefPrefixes.isExternal(stepName) -> NodeType.NONE
            // Each nested chain gets a fresh visited set, and an UNDECIDED result is shown as
            // NONE.
            RefPrefixes.isChain(stepName) -> resolveChainStatus(stepName.removePrefix("chain::"), mutableSetOf())
                .let { if (it == NodeType.UNDECIDED) NodeType.NONE else it }
            else -> resolveStatus(stepName)
        }
    }

    /**
     * True when the names are equal or subName can be reached through "chain::" refs. Example: A
     * refers to chain::B and B to chain::C, so dependsOn(A, C) is true and dependsOn(C, A) is
     * false.
     */
    fun dependsOn(chainName: String, subName: String): Boolean {
        if (chainName == subName) return true
        val visited = mutableSetOf<String>()
        fun reaches(current: String): Boolean {
            // A name seen before ends that branch, so a cycle such as A to B to A stops.
            if (!visited.add(current)) return false
            // An unknown chain name ends that branch with false.
            val chain = findChain(current) ?: return false
            return chain.stepRefs.any { ref ->
                if (!RefPrefixes.isChain(ref)) return@any false
                val target = ref.removePrefix("chain::")
                target == subName || reaches(target)
            }
        }
        return reaches(chainName)
    }

    private fun resolveChainStatus(chainName: String, visited: MutableSet<String>): NodeType {
        // The same permission check as aggregateStatus, for the CHAIN source.
        if (FlowPermissions.canAccess(this, ActionSource.CHAIN, chainName)) return NodeType.UNDECIDED
        val resolved = resolveDirect(this, chainName)
        if (resolved != null) return combineVerdicts(resolved.values)
        // A live run of this chain reports its own status, and this happens before the visited
        // check.
        chainRunState?.takeIf { it.name == chainName }?.let { return it.status }
        // A chain already on the visited set resolves to NONE, which ends recursion through cyclic
        // references.
        if (!visited.add(chainName)) return NodeType.NONE
        val chain = findChain(chainName) ?: return NodeType.NONE
        // Chains pulled in by the active run, other than the run's own chain, report NONE.
        if (isInheritedChain(chainName)) return NodeType.NONE

        val statuses = chain.stepRefs.map { ref ->
            when {
                ref.startsWith("flow::") -> normalizeStatus(ref.removePrefix("flow::"))
                RefPrefixes.isExternal(ref) -> NodeType.NONE
                RefPrefixes.isChain(ref) -> resolveChainStatus(ref.removePrefix("chain::"), visited)
                    .let { if (it == NodeType.UNDECIDED) NodeType.NONE else it }
                else -> resolveStatus(ref)
            }
        }

        // Any FAILED wins, and OK needs every ref to be OK plus at least one ref. Anything else is
        // NONE, including an empty chain; for example, [OK, NONE] gives NONE.
        return when {
            statuses.any { it == NodeType.FAILED } -> NodeType.FAILED
            statuses.all { it == NodeType.OK } && statuses.isNotEmpty() -> NodeType.OK
            else -> NodeType.NONE
        }
    }

    /**
     * Public entry point, starting each call with an empty visited set.
     */
    fun getDerivedStatus(chainName: String): NodeType =
        resolveChainStatus(chainName, mutableSetOf())

    /**
     * The live binding is preferred when its name matches; otherwise the past scenario run is
     * used, which may be null.
     */
    fun findPipelineRunStatus(pipelineName: String): Binding? {
        pipelineRunStatus?.takeIf { it.name == pipelineName }?.let { return it }
        return pastScenarioRuns[pipelineName]
    }

    /**
     * Orders ascending by index; several comparators below sort in exactly this way over the same
     * field.
     */
    internal class PackageIndexComparator : Comparator<PackageDef> {
        override fun compare(lhs: PackageDef, rhs: PackageDef): Int = compareValues(lhs.index, rhs.index)
    }

    internal class StepIndexComparator : Comparator<PipelineFolderDef> {
        override fun compare(lhs: PipelineFolderDef, rhs: PipelineFolderDef): Int = compareValues(lhs.index, rhs.index)
    }

    internal class StepOrderComparator : Comparator<PipelineFolderDef> {
        override fun compare(lhs: PipelineFolderDef, rhs: PipelineFolderDef): Int = compareValues(lhs.index, rhs.index)
    }

    internal class PackageOrderComparator : Comparator<PackageDef> {
        override fun compare(lhs: PackageDef, rhs: PackageDef): Int = compareValues(lhs.index, rhs.index)
    }

    /**
     * Lowercases both labels so ordering ignores case.
     */
    internal class FlowNameComparator : Comparator<FlowDef> {
        override fun compare(lhs: FlowDef, rhs: FlowDef): Int =
            compareValues(lhs.label.lowercase(), rhs.label.lowercase())
    }

    internal class DeviceIndexComparator : Comparator<ClassInfo> {
        override fun compare(lhs: ClassInfo, rhs: ClassInfo): Int = compareValues(lhs.order, rhs.order)
    }

    internal class DeviceOrderComparator : Comparator<ClassInfo> {
        override fun compare(lhs: ClassInfo, rhs: ClassInfo): Int = compareValues(lhs.order, rhs.order)
    }

    internal class SuiteNameComparator : Comparator<FlowDef> {
        override fun compare(lhs: FlowDef, rhs: FlowDef): Int =
            compareValues(lhs.label.lowercase(), rhs.label.lowercase())
    }

    internal class BundleIndexComparator : Comparator<PackageDef> {
        override fun compare(lhs: PackageDef, rhs: PackageDef): Int = compareValues(lhs.index, rhs.index)
    }

    internal class DeviceSortComparator : Comparator<ClassInfo> {
        override fun compare(lhs: ClassInfo, rhs: ClassInfo): Int = compareValues(lhs.order, rhs.order)
    }

    internal class ChainNameComparator : Comparator<FlowDef> {
        override fun compare(lhs: FlowDef, rhs: FlowDef): Int =
            compareValues(lhs.label.lowercase(), rhs.label.lowercase())
    }

    /**
     * Root packages across all projects, unlike rootPackagesOf; computed once per instance.
     */
    internal val rootPackages by lazy { packages.filter { it.parent == null }.sortedWith(BundleIndexComparator()) }

    /**
     * Flows without a package across all projects, sorted by label regardless of case.
     */
    internal val rootFlows by lazy { flows.filter { it.packageName == null }.sortedWith(SuiteNameComparator()) }

    /**
     * Passes the project tags, then the pipeline and chain tag lists joined into one list, then
     * the suite tags to combineTags; computed once per instance.
     */
    val dependencyList by lazy { TagListOps.combineTags(projectTags, pipelines.map { it.tags } + chains.map { it.tags }, suites.map { it.tags }) }
}
