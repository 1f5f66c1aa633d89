/*
 * Looks up entries and per-key counts for a name. It reads the suite progress index first and
 * falls back to pipeline run status only when that path returns null. On the index path, it keeps
 * entries owned by the name within the resolved variant group of each key, keyed by entry index.
 * Counting ignores hidden entries.
 */
package app.conductor

/**
 * Top-level entry collection and lookup functions.
 * Handles index-based entry retrieval with variant resolution,
 * and pipeline status fallback with pre-computed key lookups.
 */

// --- Entry collection ---

fun collectMatchingEntries(
    state: ConductorState,
    name: String,
): Map<Int, List<Entry>>? {
    // A null result here tells findItems and getCounts to use pipeline status instead.
    resolveFallback(state, name) ?: return null
    val index = state.suiteProgress ?: return null

    val ownedKeys =
        index.names.filter { key ->
            (index.entriesByKey[key] ?: emptyList()).any { it.owner == name }
        }

    // Without keys owned by this name, every key of the index is queried
    val keysToQuery = if (ownedKeys.isNotEmpty()) ownedKeys else index.entriesByKey.keys.toList()

    // Keys are merged in query order, so a later key overwrites an earlier key's value for the
    // same entry index.
    val result = LinkedHashMap<Int, List<Entry>>()
    keysToQuery.forEach { key ->
        result.putAll(index.collectKeyedEntries(key, name))
    }
    return result
}

private fun FlowKey.collectKeyedEntries(
    key: String,
    name: String,
): Map<Int, List<Entry>> {
    // An unresolved variant falls back to the first key of that key's default variants.
    val resolvedVariant =
        resolveVariant(key)
            ?: defaultVariants[key]?.keys?.firstOrNull()
            ?: return emptyMap()

    val flatEntries = entriesByKey[key] ?: return emptyMap()
    val variantGroup = variantEntries[key]?.get(resolvedVariant) ?: return emptyMap()

    // Positions index into the flat list, so an out-of-range position or another owner's entry is
    // dropped.
    return variantGroup.mapNotNull { (position, allIndices) ->
        flatEntries.getOrNull(position)?.takeIf { it.owner == name }?.let { it.index to allIndices }
    }.toMap()
}

/**
 * For example, keys a, a and b with one a hidden count as {a=1, b=1}.
 */
fun countByKey(map: Map<Int, List<Entry>>): Map<String, Int> =
    map.values
        .flatten()
        .filter { !it.isHidden }
        .groupingBy { it.key }
        .eachCount()

// --- Public entry lookup functions ---

fun countEntries(
    state: ConductorState,
    name: String,
): Map<String, Int>? {
    val entries = collectMatchingEntries(state, name) ?: return null
    return countByKey(entries)
}

fun findItems(
    state: ConductorState,
    name: String,
    index: Int,
    viewKey: String,
): List<Entry> {
    val fromEntries = collectMatchingEntries(state, name)
    if (fromEntries != null) {
        // A missing index here yields an empty list without consulting pipeline status.
        return fromEntries[index] ?: emptyList()
    }
    return state
        .findPipelineRunStatus(name)
        ?.statusMap
        ?.get(StatusKeyFactory.create(index, viewKey))
        ?.entries ?: emptyList()
}

// --- Count accessor ---

fun getCounts(
    state: ConductorState,
    name: String,
): Map<String, Int> {
    countEntries(state, name)?.let { return it }
    // Reached only when the index path returned null.
    return state.findPipelineRunStatus(name)?.countMap ?: emptyMap()
}

// --- Section-level counts ---

fun getSectionCounts(
    state: ConductorState,
    name: String,
): Map<String, Int> {
    // A direct match counts the name's own BY_NAME action variant group; otherwise the chain run's
    // step counts apply when the name matches.
    resolveDirect(state, name)?.let {
        val index = state.suiteProgress ?: return emptyMap()
        val action = FlowKey.of(ActionSource.BY_NAME, name)
        val variant =
            index.resolveVariant(action)
                ?: index.defaultVariants[action]?.keys?.firstOrNull()
                ?: return emptyMap()

        val sectionData = index.variantEntries[action]?.get(variant) ?: emptyMap()
        return countByKey(sectionData)
    }

    val chain = state.chainRunState
    return if (chain != null && chain.name == name) {
        chain.stepCounts ?: emptyMap()
    } else {
        emptyMap()
    }
}
