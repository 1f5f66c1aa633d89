/*
 * Checks TagListOps: tags are normalized and appended without duplicates, suggestions match a
 * draft while skipping tags already set, and project tags are counted across items and suites.
 */
package app.conductor

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TagsTest {
    @Test
    fun normalizeAndAppend() {
        // Leading hashes and surrounding spaces go, the text is lowercased and an inner run of
        // spaces becomes one hyphen; input made only of hash and spaces gives null.
        assertEquals("smoke-test", TagListOps.normalizeTag("  ##Smoke  Test "))
        assertNull(TagListOps.normalizeTag(" # "))
        assertEquals(listOf("a", "b"), TagListOps.appendTag(listOf("a"), "b"))
        assertEquals(listOf("a"), TagListOps.appendTag(listOf("a"), "a"))
    }

    @Test
    fun suggestionsMatchTheDraftAndSkipSetTags() {
        val deps = listOf(DependencyName("login", 2), DependencyName("logout", 0), DependencyName("smoke", 1))
        // The draft "#LOG" matches login and logout, and login is dropped because it is already
        // set.
        assertEquals(listOf("logout"), TagListOps.suggestions("#LOG", deps, listOf("login")).map { it.name })
        assertEquals(listOf("logout", "smoke"), TagListOps.suggestions("", deps, listOf("login")).map { it.name })
    }

    @Test
    fun combineTagsCountsEachCarrierOnce() {
        val got = TagListOps.combineTags(
            listOf(ProjectTag("smoke"), ProjectTag("login"), ProjectTag("unused")),
            itemTags = listOf(listOf("smoke", "#Smoke"), listOf("login"), emptyList()),
            suiteTags = listOf(listOf("smoke"), listOf("other")),
        )
        // Smoke counts 2: item one carries it twice, as smoke and #Smoke, but counts once, and one
        // suite adds another. Other is no project tag and is left out, and unused stays at 0.
        assertEquals(listOf(DependencyName("smoke", 2), DependencyName("login", 1), DependencyName("unused", 0)), got)
    }
}
