/*
 * Checks that ProjectTreeViewStore returns saved section and package maps at once and also
 * persists them to a file under conductor.home. A fresh ConfigStore reads that file back. One test
 * polls the file until it matches. Another starts a separate JVM whose main saves and exits,
 * proving the write still lands.
 */
package app.conductor

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.BeforeAll

class ProjectTreeViewStoreTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun home() {
            // Set before ProjectTreeViewStore is first touched, which loads its file once.
            System.setProperty("conductor.home", Files.createTempDirectory("conductor-home").toString())
        }
    }

    /**
     * A new ConfigStore reads the file once; a missing or unparsable file leaves the default
     * ProjectTreeViewState.
     */
    private fun loadFrom(dir: File, name: String = "project-tree-view.json") =
        ConfigStore(name, ProjectTreeViewState.serializer(), ProjectTreeViewState(), dir).also { it.load() }.value

    @Test
    fun savedMapsComeBackInALaterLoad() {
        val sections = mapOf("flows" to true, "chains" to false)
        val packages = mapOf("checkout.pay" to true)
        ProjectTreeViewStore.save(sections, packages)
        val expected = ProjectTreeViewState(sections, packages)
        assertEquals(expected, ProjectTreeViewStore.getCurrent())

        // The write runs off the calling thread; a later process sees the file once it lands.
        val file = AppPaths.projectTreeViewStateFile()
        // Polls every 20 ms for up to 5 s until the file holds the saved maps.
        val deadline = System.currentTimeMillis() + 5_000
        var reloaded = loadFrom(file.parentFile, file.name)
        while (reloaded != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            reloaded = loadFrom(file.parentFile, file.name)
        }
        assertEquals(expected, reloaded)
    }

    @Test
    fun saveRightBeforeTheProgramEndsLandsInTheFile() {
        val home = Files.createTempDirectory("conductor-exit").toFile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child JVM gets its own home and runs the main function below, which returns right
        // after saving.
        val host = ProcessBuilder(java, "-Dconductor.home=$home", "-cp", System.getProperty("java.class.path"), "app.conductor.ProjectTreeViewStoreTestKt")
        assertEquals(0, host.inheritIO().start().waitFor())
        assertEquals(ProjectTreeViewState(mapOf("flows" to true), mapOf("checkout.pay" to false)), loadFrom(home))
    }

    @Test
    fun missingOrUnreadableFileGivesTheDefault() {
        val dir = Files.createTempDirectory("conductor-store").toFile()
        assertEquals(ProjectTreeViewState(), loadFrom(dir))
        File(dir, "project-tree-view.json").writeText("{\"openSections\": [")
        assertEquals(ProjectTreeViewState(), loadFrom(dir))
    }
}

/** A host that saves the tree as its window closes, then returns at once: run by [ProjectTreeViewStoreTest]. */
fun main() = ProjectTreeViewStore.save(mapOf("flows" to true), mapOf("checkout.pay" to false))
