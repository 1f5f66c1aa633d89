package app.conductor

/** Reads the domain out of a flow or pipeline id: the id's first path segment ("checkout/pay" → "checkout"). */
object FlowShape {
    /** The domain shown for an id; an id without a folder belongs to "root". */
    fun displayDomain(id: String): String = id.substringBefore('/', "").ifBlank { "root" }

    /** The ids grouped by domain, in the order each domain first appears. */
    fun groupByDomain(ids: List<String>): Map<String, List<String>> = ids.groupBy(::displayDomain)
}

/** The noun for this count: 1.plural("flow") is "flow", any other count gives "flows". */
fun Int.plural(word: String): String = if (this == 1) word else "${word}s"
