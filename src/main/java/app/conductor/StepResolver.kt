package app.conductor

/**
 * Resolves the label and the position shown for the step a run is currently on.
 */
object StepResolver {

    /**
     * Resolve a label for [step].
     *
     * The outline line at the step's number is used (trimmed, with a trailing `{` removed) when
     * it starts with the step's own name, i.e. its text before the first `(`. Otherwise the
     * step's text is returned unchanged.
     */
    fun resolveLabel(step: RunStep, outlineNodeLabels: List<String>?): String {
        val transcriptRaw = step.text
        // Outline lookup by the 1-based step number.
        val fromOutline = step.stepNumber?.let { stepNumber ->
            outlineNodeLabels?.getOrNull(stepNumber - 1)?.trim()?.removeSuffix("{")?.trim()
        }
        // A missing step number, a number below 1 or past the outline's end, or a line that is
        // blank after trimming all fall back to the step's text.
        if (fromOutline.isNullOrEmpty()) return transcriptRaw

        // Only trust the outline line when it begins with the step's own name.
        val namePrefix = transcriptRaw.substringBefore('(').trim()
        // Text starting with `(` gives an empty name, which never matches. Text "fetch(a)" accepts
        // the outline line "fetch(a, b) {" as "fetch(a, b)".
        return if (namePrefix.isNotEmpty() && fromOutline.startsWith(namePrefix)) fromOutline else transcriptRaw
    }

    /**
     * Resolve the position of [step] within the run.
     *
     * Strategy:
     *  1. If the step's id is found in the outline's id list, its 1-based index there is used.
     *  2. If the step has a number and the outline has any step numbers, the count of outline
     *     numbers at or below the step's number is used, when that count is positive.
     *  3. Otherwise the step's 1-based index in [rawSteps] is used, with the total raised to at
     *     least that index.
     *
     * The total is the size of the outline's id list, or null when that list is empty.
     * Returns null only when [step] is null.
     */
    fun resolvePosition(step: RunStep?, rawSteps: List<RunStep>, outline: Outline): StepPosition? {
        if (step == null) return null
        val nodeList = outline.stepIds
        val total = nodeList.size.takeIf { it > 0 }
        // 1. Exact id match.
        nodeList.indexOf(step.id).let { idx ->
            if (idx >= 0 && step.id.isNotEmpty()) {
                // An empty id never counts as a match, even when the outline lists one.
                return StepPosition(idx + 1, total)
            }
        }
        // 2. Outline walk — count the non-null step numbers up to and including this step's number.
        step.stepNumber?.let { stepNum ->
            val indices = outline.stepNumbers
            if (indices.any { it != null }) {
                // Outline numbers [1, 2, null, 4] with step number 3 give position 2.
                val countAtOrBefore = indices.count { it != null && it <= stepNum }
                if (countAtOrBefore > 0) {
                    return StepPosition(countAtOrBefore, total)
                }
            }
        }
        // 3. Fallback — raw-list index + 1.
        val ordinal = (rawSteps.indexOf(step) + 1)
        // A step absent from rawSteps gets ordinal 0, and a null total stays null.
        return StepPosition(ordinal, total?.coerceAtLeast(ordinal))
    }
}
