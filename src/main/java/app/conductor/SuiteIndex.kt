/*
 * Lookups over FlowKey, the suite index of the current run. Every per-member map is keyed by a
 * string that joins an ActionSource and a name. The companion builds such keys and takes them
 * apart. The instance methods read the maps by key and give null for unknown keys, except
 * typesFor, which always returns one verdict per node. roots parses the member keys back to names:
 * toSet keeps suite order, collapses a name that appears under two sources, and drops keys that
 * don't parse, and root takes the first of them.
 */
package app.conductor

/**
 * The suite index of the run in progress. Each member stands under a source+name key ([of],
 * [parse]) and has its node tree flattened into [indexLists], with [indexMaps] giving a node's
 * position by node key, the selected node ([primaryOf]) and the node verdicts seen from a node
 * ([typesFor]). Listed entries stand by key in [entriesByKey] and by variant in [variantEntries].
 */
data class FlowKey(
    /** The members' keys, in suite order. */
    val names: List<String> = emptyList(),
    val isSuite: Boolean = false,
    val version: Long = 0L,
    /** Keys that may run without a scope lookup. */
    val enabledKeys: Set<String> = emptySet(),
    val indexLists: Map<String, List<SuiteNode>> = emptyMap(),
    val indexMaps: Map<String, Map<Int, Int>> = emptyMap(),
    /** Per key: node key → node name, for the nodes that have one. */
    val nameIndex: Map<String, Map<Int, String>> = emptyMap(),
    /** Per key: the selected node key. */
    val selected: Map<String, Int> = emptyMap(),
    /** Per key and node key: the verdicts of the key's nodes in [indexLists] order. */
    val types: Map<String, Map<Int, List<NodeType>>> = emptyMap(),
    val entries: List<SuiteEntry> = emptyList(),
    val fallbackDurationMs: Long = 0L,
    val entriesByKey: Map<String, List<Entry>> = emptyMap(),
    /** Per key: the chosen variant. */
    val variants: Map<String, String> = emptyMap(),
    /** Per key: variant → label, the first being the default. */
    val defaultVariants: Map<String, Map<String, String>> = emptyMap(),
    /** Per key and variant: entry position in [entriesByKey] → the entries listed at that index. */
    val variantEntries: Map<String, Map<String, Map<Int, List<Entry>>>> = emptyMap(),
) {
    /**
     * Null both for an unknown key and for a member with no selected node; isComplete counts
     * either case as incomplete.
     */
    fun primaryOf(key: String): Int? = selected[key]

    /** One verdict per node of [key]; a node with none recorded is NONE. */
    fun typesFor(key: String, node: Int): List<NodeType> {
        // A missing key or node gives an empty list, so every position falls back to NONE.
        val recorded = types[key]?.get(node).orEmpty()
        // The length follows the node count, not the record. With 3 nodes, a record of [OK,
        // FAILED, OK, OK] loses its fourth verdict, and a record of [OK] becomes [OK, NONE, NONE].
        return List(indexLists[key].orEmpty().size) { recorded.getOrNull(it) ?: NodeType.NONE }
    }

    /** True when every member has a selected node. */
    fun isComplete(): Boolean = names.all { primaryOf(it) != null }

    /** The members' names. */
    fun roots(): Set<String> = names.mapNotNull { parse(it)?.second }.toSet()

    /** The first member's name; null when the index has no member. */
    fun root(): String? = roots().firstOrNull()

    /**
     * Null when no variant was chosen; defaultVariants is not consulted here.
     */
    fun resolveVariant(key: String): String? = variants[key]

    companion object {
        /** "SUITE:nightly" for [ActionSource.SUITE] and "nightly". */
        fun of(source: ActionSource, name: String): String = "${source.name}:$name"

        /** Splits a key made by [of]; null when it has no known source. */
        fun parse(key: String): Pair<ActionSource, String>? {
            // A key without a colon has no source part.
            if (':' !in key) return null
            // The source must match the enum name exactly, so "suite:x" is rejected. Only the
            // first colon splits, so "SUITE:a:b" gives the name "a:b".
            val source = ActionSource.entries.find { it.name == key.substringBefore(':') } ?: return null
            return source to key.substringAfter(':')
        }
    }
}

/** A node of a member's tree: its step [key], [name] and depth ([index]). */
data class SuiteNode(val key: Int, val name: String, val index: Int)

/** One row of a suite run; [pipeline] is set on rows that run a pipeline or chain. */
data class SuiteEntry(val pipeline: SuiteRun? = null)

/** A pipeline or chain in a suite run, under its [FlowKey] key. */
data class SuiteRun(val key: String, val name: String, val durationMs: Long? = null)

/** A listed entry: its [key], the name that [owner]s it and the step [index] it is listed at. */
data class Entry(val key: String, val owner: String, val index: Int, val isHidden: Boolean = false)
