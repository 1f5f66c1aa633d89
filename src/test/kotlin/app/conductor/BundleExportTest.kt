/*
 * Tests writeBundle and saveZipFile through their real JFileChooser. Before each call, the test
 * starts answer on a daemon thread. That thread polls the open windows until a chooser is showing,
 * records the chooser's folder, and then, on the Swing event thread, clicks the approve button or
 * cancels. The call under test returns only after the dialog is answered, so answer has to be
 * started first. The test is skipped when there is no display.
 */
package app.conductor

import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.io.File
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

/** Drives the real save dialog, as a user would: it needs a display (.ci/run starts Xvfb). */
class BundleExportTest {
    /**
     * A depth-first search of the component tree. It checks each component before its children and
     * returns the first one of the given type that match accepts, or null if none does.
     */
    private fun <T : Component> find(c: Component, type: Class<T>, match: (T) -> Boolean = { true }): T? =
        if (type.isInstance(c) && match(type.cast(c))) type.cast(c)
        else (c as? Container)?.components?.firstNotNullOfOrNull { find(it, type, match) }

    /** Waits for the next save dialog, notes its folder, then clicks Save or cancels it. */
    private fun answer(save: Boolean, seenDir: (File) -> Unit = {}) = thread(isDaemon = true) {
        var chooser: JFileChooser? = null
        // Polls every 50 ms until a chooser is showing. The thread is a daemon, so a loop that is
        // still polling does not keep the JVM alive.
        while (chooser == null) {
            Thread.sleep(50)
            // Only showing windows count, so a hidden chooser from an earlier call is not picked
            // up.
            chooser = Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { find(it, JFileChooser::class.java) }
        }
        // The folder is read before the click, so it is the start folder the call under test gave
        // the dialog.
        seenDir(chooser.currentDirectory)
        // The click and the cancel run on the event dispatch thread, as Swing requires for
        // touching components.
        SwingUtilities.invokeLater {
            // The approve button is found by matching the chooser UI's own approve label, not a
            // fixed word.
            if (save) find(chooser, JButton::class.java) { it.text == chooser.ui.getApproveButtonText(chooser) }!!.doClick()
            else chooser.cancelSelection()
        }
    }

    @Test
    fun writeBundleSavesInTheGivenFolderAndCancelGivesNull() {
        // Skips the test rather than failing it when the environment is headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")
        val dir = createTempDirectory().toFile()
        var opened: File? = null
        // Records the folder the dialog opened in, for the assertion below.
        answer(save = true) { opened = it }
        val path = writeBundle("bundle content", "My Run #2", dir.path).getOrThrow()
        assertEquals(dir.canonicalFile, opened?.canonicalFile)
        // The test expects the title "My Run #2" to be saved as my-run-2.e2ebundle inside dir.
        // Comparing canonical paths keeps symlinks in the temp path from causing a mismatch.
        assertEquals(File(dir, "my-run-2.e2ebundle").canonicalPath, File(path!!).canonicalPath)
        assertEquals("bundle content", File(path).readText())

        answer(save = false)
        // A cancelled dialog gives a successful Result whose value is null.
        assertNull(writeBundle("x", "other", dir.path).getOrThrow())
        answer(save = true)
        // From the base name "report", the saved file is expected to be named report.zip.
        assertEquals("report.zip", saveZipFile("Export project", "report")?.name)
    }
}
