/*
 * Builds lookup tables from a FlowKey, or returns EMPTY when the flow or its root is null. For
 * each key in indexLists, path positions are grouped by depth, and depths where every type is NONE
 * are dropped. Each kept depth feeds primary, keyed by path name. SUITE-source keys also feed
 * secondary with one combined verdict per depth.
 */
package app.conductor

class ResolvedScope(
    val primary: Map<String, Map<Int, NodeType>>,
    val secondary: Map<String, Map<Int, NodeType>>,
    val names: Set<String>,
    val version: Long,
) {
    companion object {
        val EMPTY: ResolvedScope =
            ResolvedScope(emptyMap(), emptyMap(), emptySet(), 0L)

        fun create(flow: FlowKey?): ResolvedScope {
            if (flow == null || flow.root() == null) return EMPTY
            val primary = mutableMapOf<String, Map<Int, NodeType>>()
            val secondary = mutableMapOf<String, Map<Int, NodeType>>()
            for ((key, paths) in flow.indexLists) {
                // Falls back to the first nameIndex key, and skips the key when neither exists.
                val primaryIdx = flow.primaryOf(key)
                    ?: (flow.nameIndex[key]?.keys?.firstOrNull() ?: continue)
                val types = flow.typesFor(key, primaryIdx)
                val byDepth = mutableMapOf<Int, MutableList<Int>>()
                for (i in paths.indices) byDepth.getOrPut(paths[i].index) { mutableListOf() }.add(i)
                val sameDepth = byDepth.filter { (_, ids) -> ids.any { types[it] != NodeType.NONE } }

                val byName = sameDepth.values.flatMap { ids ->
                    ids.groupBy { paths[it].name }.values
                }
                for (ids in byName) {
                    val subtree = ids.associate { paths[it].key to types[it] }
                    val name = paths[ids.first()].name
                    // A name seen again, at another depth or key, overwrites the earlier subtree.
                    primary[name] = subtree
                }

                val (source, name) = FlowKey.parse(key) ?: continue
                if (source != ActionSource.SUITE || sameDepth.isEmpty()) continue
                // This uses byDepth, so all-NONE depths are kept here and reduce to NONE; for
                // example, [PASSED, MIXED] at depth 2 becomes MIXED.
                secondary[name] = byDepth.mapValues { (_, ids) -> combineList(ids.map { types[it] }) }
            }
            return ResolvedScope(primary, secondary, flow.roots(), flow.version)
        }
    }
}
