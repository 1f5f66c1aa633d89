package app.conductor

import java.util.Locale

/**
 * The first source that yields a unit wins, so reordering these calls changes which run is shown.
 * The result is null only when every source comes up empty.
 */
fun resolveUnit(s: ConductorState): CurrentRun? =
    fromStep(s) ?: fromTask(s) ?: fromFlowRun(s) ?: fromSuite(s) ?: fromLatestFinished(s)

fun collectNames(s: ConductorState): Set<String> = buildSet {
    // The live chain step.
    s.chainRunState?.takeIf { it.endTimeMs == 0L }?.let { add(it.id) }
    // The running pipeline.
    s.pipelineRunStatus?.takeIf { it.state == RunState.Running }?.let {
        add(it.name)
    }
    // Every unit named by the suite's keys, then the selected step of each suite member.
    s.suiteProgress?.names?.forEach { FlowKey.parse(it)?.let { p -> add(p.second) } }
    s.suiteProgress?.takeIf { it.isSuite }?.let { sp ->
        sp.names.forEach { k ->
            val sel = sp.primaryOf(k) ?: return@forEach
            // A member with no selected key or no index entry contributes nothing.
            val step = sp.indexMaps[k]?.get(sel) ?: return@forEach
            // getOrNull skips a step index that falls outside the member's list instead of
            // throwing.
            sp.indexLists[k]?.getOrNull(step)?.let { add(it.name) }
        }
    }
    // Every running flow that the registry knows.
    s.runStatuses.forEach { (n, v) -> if (v.state == RunState.Running && s.findFlow(n) != null) add(n) }
}

// Precedence (first match wins):
// a live chain step (its node + sub-pipeline) >
// a live task run (its pipeline) >
// a live flow run >
// a running suite >
// most recently finished run.
private fun fromStep(s: ConductorState): CurrentRun? {
    val cs = s.chainRunState?.takeIf { it.endTimeMs == 0L } ?: return null
    val chainName = s.findChain(cs.id)?.name ?: cs.name
    // Only a pipeline that is running inside the active chain.
    val sub = s.pipelineRunStatus?.takeIf { it.state == RunState.Running && s.isChainActive(it.name) }?.let {
        s.findPipeline(it.name)?.name
    }
    return CurrentRun(
        if (sub != null) "$chainName › $sub" else chainName,
        RunState.Running, cs.startTimeMs, 0L, RunSelection.Chain(cs.id),
    )
}

// A pipeline's own run, outside any active chain.
private fun fromTask(s: ConductorState): CurrentRun? {
    // This excludes pipelines inside an active chain, so that fromStep and this function never
    // both claim the same run.
    val ps = s.pipelineRunStatus?.takeIf { it.state == RunState.Running && !s.isChainActive(it.name) }
        ?: return null
    return CurrentRun(
        s.findPipeline(ps.name)?.name ?: return null,
        RunState.Running, ps.startTimeMs, 0L, RunSelection.Pipeline(ps.name),
    )
}

// A running suite: its first pipeline entry, plus a count of the others.
private fun fromSuite(s: ConductorState): CurrentRun? {
    val sp = s.suiteProgress?.takeIf { it.isSuite } ?: return null
    val entries = sp.entries.mapNotNull { it.pipeline }
    val first = entries.firstOrNull() ?: return null
    // Only the first pipeline entry is tried. If its key does not parse, the suite yields nothing.
    val (source, key) = FlowKey.parse(first.key) ?: return null
    val selection = if (source == ActionSource.CHAIN) RunSelection.Chain(key) else RunSelection.Pipeline(key)
    // Example: 3 pipeline entries give "name +2".
    val more = if (entries.size > 1) " +${entries.size - 1}" else ""
    // The suite gives how long it has run, so it started that long ago (0, none, when unknown).
    return CurrentRun(
        first.name + more, RunState.Running,
        (first.durationMs ?: sp.fallbackDurationMs).let { if (it > 0) System.currentTimeMillis() - it else 0L }, 0L, selection,
    )
}

private fun fromFlowRun(s: ConductorState): CurrentRun? =
    s.runStatuses.firstNotNullOfOrNull { (n, ps) ->
        val f = s.findFlow(n)
        // This picks the first running flow in runStatuses iteration order, and only flows that
        // findFlow knows.
        if (ps.state == RunState.Running && f != null) CurrentRun(f.name, RunState.Running, ps.startTimeMs, 0L, RunSelection.Flow(n)) else null
    }

// Most recently finished run of any kind (chain, pipeline or single flow).
private fun fromLatestFinished(s: ConductorState): CurrentRun? {
    // endTimeMs > 0 marks a finished run. Flows are first reduced to their latest, leaving at most
    // three candidates.
    val candidates = listOfNotNull(
        s.chainRunState?.takeIf { it.endTimeMs > 0L }?.let {
            val n = s.findChain(it.id)?.name ?: it.name
            CurrentRun(n, it.state, it.startTimeMs, it.endTimeMs, RunSelection.Chain(it.id))
        },
        s.pipelineRunStatus?.takeIf { it.endTimeMs > 0L && !s.isChainActive(it.name) }?.let {
            s.findPipeline(it.name)?.let { p ->
                CurrentRun(p.name, it.state, it.startTimeMs, it.endTimeMs, RunSelection.Pipeline(p.id))
            }
        },
        s.runStatuses.mapNotNull { (n, v) ->
            s.findFlow(n)?.takeIf { v.endTimeMs > 0L }?.let {
                CurrentRun(it.name, v.state, v.startTimeMs, v.endTimeMs, RunSelection.Flow(n))
            }
        }
            .maxByOrNull { it.endTimeMs },
    )
    // On equal end times, the earlier candidate (chain, then pipeline, then flow) wins.
    return candidates.maxByOrNull { it.endTimeMs }
}

fun describeUnit(unit: CurrentRun, now: Long): String {
    val verb = statusName(unit.state).replaceFirstChar { it.uppercase() }
    // Live unit: running time. Finished unit: its duration (endTime - start).
    val time = if (unit.state == RunState.Running) {
        // Example: 125000 ms elapsed gives 125 s, shown as "2:05". A start after now shows "0:00".
        val e = ((now - unit.startTimeMs).coerceAtLeast(0)) / 1000
        "%d:%02d".format(e / 60, e % 60)
    } else "%.1fs".format(Locale.ROOT, ((unit.endTimeMs - unit.startTimeMs).coerceAtLeast(0)) / 1000.0)
    // A start time of 0 omits the time part.
    return if (unit.startTimeMs > 0) "$verb · ${unit.name} · $time" else "$verb · ${unit.name}"
}

// A running unit wins; otherwise pending other work, then any unit, then idle.
fun runStateOf(unit: CurrentRun?, pendingMerge: Boolean): WorkPhase = when {
    // A running unit takes precedence over a pending merge. A finished unit counts as Run only
    // when no merge is pending.
    unit?.state == RunState.Running -> WorkPhase.Run
    pendingMerge -> WorkPhase.OtherWork
    unit != null -> WorkPhase.Run
    else -> WorkPhase.Idle
}
