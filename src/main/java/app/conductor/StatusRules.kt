/*
 * Stateless rules over the run model. They build the index:name keys under which Binding and
 * ChainRunState store step results, fold a Binding into one verdict, classify chain step refs by
 * prefix, and choose between a run's own coverage and a stored snapshot. All of them are pure, so
 * they can be called in any order.
 */
package app.conductor

/** Keys of step statuses and entries: a step's index and name, "2:login". */
object StatusKeyFactory {
    /**
     * The index keeps repeated names apart: the same flow at steps 0 and 3 gives "0:login" and
     * "3:login". A name that contains ':' stays whole after the first colon.
     */
    fun create(index: Int, name: String): String = "$index:$name"

    /** A pipeline step's key in [Binding.statusEntries]. */
    fun bindingKey(stepIndex: Int, stepName: String): String = create(stepIndex, stepName)

    /** A chain step's key in [ChainRunState.stepStatuses]. */
    fun chainStepKey(stepIndex: Int, stepName: String): String = create(stepIndex, stepName)
}

object StatusMerger {
    /**
     * A running binding is UNDECIDED. Otherwise its own verdict, or, when it has none, its steps':
     * any FAILED step gives FAILED, all steps OK (at least one) give OK, else NONE.
     */
    fun resolveStatus(binding: Binding): NodeType {
        // State is checked first, so a run in progress shows UNDECIDED even when one of its steps
        // has already FAILED.
        if (binding.state == RunState.Running) return NodeType.UNDECIDED
        if (binding.status != NodeType.NONE) return binding.status
        val steps = binding.statusEntries.values.map { it.status }
        return when {
            steps.any { it == NodeType.FAILED } -> NodeType.FAILED
            // all() is true when there are no steps, so isNotEmpty keeps a binding without steps
            // at NONE rather than OK.
            steps.isNotEmpty() && steps.all { it == NodeType.OK } -> NodeType.OK
            else -> NodeType.NONE
        }
    }
}

/** The prefixes of chain step refs; a ref with none names a pipeline. */
object RefPrefixes {
    const val CHAIN = "chain::"
    const val FLOW = "flow::"
    const val EXTERNAL = "ext::"

    fun isChain(ref: String): Boolean = ref.startsWith(CHAIN)

    fun isExternal(ref: String): Boolean = ref.startsWith(EXTERNAL)
}

/**
 * Example: a finished run with its own report of 3 of 5 and a snapshot of 1 of 5 gives 3 of 5. The
 * same run still going gives 1 of 5. No snapshot and no finished report gives 0 of 0.
 */
object CoverageFactory {
    /** The run's own coverage once the run has finished, else the stored snapshot, else an empty report. */
    fun create(
        coverageSnapshot: CoverageReport?,
        bindingCoverage: CoverageReport? = null,
        isRunFinished: Boolean = false,
    ): CoverageReport = bindingCoverage?.takeIf { isRunFinished } ?: coverageSnapshot ?: CoverageReport()

    /** A flow's coverage: its run entry counts as finished once it has an end time. */
    fun create(coverageSnapshot: CoverageReport?, runEntry: RunStatusEntry?): CoverageReport =
        create(coverageSnapshot, runEntry?.coverageSource, runEntry != null && runEntry.endTimeMs > 0L)
}
