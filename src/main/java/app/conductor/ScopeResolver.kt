/*
 * Resolves a name to a map from path key to NodeType. resolveFirst reads completed suite progress
 * live through matchPaths. resolveFallback and resolveDirect fall back to the cached ResolvedScope
 * tables, returning null when the name is a root name or newer live state exists.
 */
package app.conductor

fun resolveFirst(state: ConductorState, name: String): Map<Int, NodeType>? {
    val flow = state.suiteProgress ?: return null
    // Incomplete progress yields null rather than partial matches.
    if (!flow.isComplete()) return null
    for (key in flow.names) {
        val map = matchPaths(flow, key, name)
        if (map != null) return map
    }
    return null
}

fun resolveFallback(state: ConductorState, name: String): Map<Int, NodeType>? {
    resolveFirst(state, name)?.let { return it }
    val scope = state.progressSummary
    if (name in scope.names) return null
    val status = state.findPipelineRunStatus(name)
    // A run status at least as new as the snapshot makes the cached entry stale, so null is
    // returned.
    if (status != null && status.version >= scope.version) return null
    return scope.primary[name]
}

fun resolveDirect(state: ConductorState, name: String): Map<Int, NodeType>? {
    val scope = state.progressSummary
    val map = scope.secondary[name] ?: return null
    val roots = state.suiteProgress?.names.orEmpty()
    // A SUITE root with this name returns the cached map before the staleness checks run.
    if (FlowKey.of(ActionSource.SUITE, name) in roots) return map
    if (name in scope.names) return null
    val live = state.chainRunState
    if (live != null && live.name == name && live.version >= scope.version) return null
    return map
}

private fun matchPaths(flow: FlowKey, key: String, target: String): Map<Int, NodeType>? {
    val primary = flow.primaryOf(key) ?: return null
    val paths = flow.indexLists[key] ?: return null
    val nodes = flow.indexMaps[key] ?: return null
    val head = nodes[primary] ?: return null
    // The primary node's path must carry the target name; siblings at that depth with the same
    // name are then collected.
    if (paths.getOrNull(head)?.name != target) return null
    val depth = paths[head].index
    val types = flow.typesFor(key, primary)
    val matches = paths.withIndex().filter { (_, path) ->
        path.index == depth && path.name == target
    }
    return matches.associate { (node, path) ->
        path.key to types[node]
    }
}

/**
 * For example, [MIXED, NONE] is neither all PASSED nor all MIXED/PASSED, so it falls to PARTIAL;
 * an empty list gives NONE.
 */
private fun reduceVerdicts(list: List<NodeType>): NodeType = when {
    list.any { it == NodeType.FAILED } -> NodeType.FAILED
    list.any { it == NodeType.PARTIAL } -> NodeType.PARTIAL
    list.isNotEmpty() && list.all { it == NodeType.PASSED } -> NodeType.PASSED
    list.isNotEmpty() && list.all { it == NodeType.MIXED || it == NodeType.PASSED } -> NodeType.MIXED
    list.any { it == NodeType.MIXED } -> NodeType.PARTIAL
    else -> NodeType.NONE
}

fun combineVerdicts(verdicts: Collection<NodeType>): NodeType = when {
    verdicts.any { it == NodeType.FAILED } -> NodeType.FAILED
    // At least one MIXED is needed, so [PASSED, PASSED] gives NONE.
    verdicts.any { it == NodeType.MIXED } && verdicts.all { it == NodeType.MIXED || it == NodeType.PASSED } -> NodeType.MIXED
    else -> NodeType.NONE
}

fun combineList(list: List<NodeType>): NodeType = reduceVerdicts(list)
