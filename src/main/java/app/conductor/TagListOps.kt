/*
 * Tag-list rules. Tags are compared in the canonical form that normalizeTag produces, and the
 * other operations build on it: appending without duplicates, filtering suggestions, and counting
 * which items and suites carry each project tag.
 */
package app.conductor

/** A tag the project defines, with the tooltip its chips show. */
data class ProjectTag(val tag: String, val tooltip: String? = null)

/** A project tag and how many items carry it. */
data class DependencyName(val name: String, val count: Int)

/** Tag list rules shared by the tags editor and the project state. */
object TagListOps {

    /** Trims, drops leading '#', lowercases and joins words with '-'; null when nothing is left. */
    fun normalizeTag(raw: String): String? =
        raw.trim().trimStart('#').trim().lowercase().replace(Regex("\\s+"), "-").ifEmpty { null }

    /** [tags] with [tag] added at the end, unless it is already there. */
    fun appendTag(tags: List<String>, tag: String): List<String> =
        if (tag in tags) tags else tags + tag

    /** The project tags that contain the normalized [draft] (all for an empty draft), minus those already in [tags]. */
    fun suggestions(draft: String, dependencies: List<DependencyName>, tags: List<String>): List<DependencyName> {
        // The draft " #My Tag" becomes "my-tag", which matches the project tags "my-tag" and
        // "my-tag-2" unless they are already chosen.
        val query = normalizeTag(draft).orEmpty()
        return dependencies.filter { it.name.contains(query) && it.name !in tags }
    }

    /** Each project tag with the number of items and suites that carry it. */
    fun combineTags(
        projectTags: List<ProjectTag>,
        itemTags: List<List<String>>,
        suiteTags: List<List<String>>,
    ): List<DependencyName> {
        // Each list is normalized into a set, so an item listing both "UI" and "#ui" counts once
        // for "ui". Project tags are compared as stored, not normalized.
        val carried = (itemTags + suiteTags).map { list -> list.mapNotNull(::normalizeTag).toSet() }
        return projectTags.map { pt -> DependencyName(pt.tag, carried.count { pt.tag in it }) }
    }
}
