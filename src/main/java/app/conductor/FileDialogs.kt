package app.conductor

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Save via the **platform file dialog** (AWT FileDialog on macOS, JFileChooser elsewhere). The
 * extension is enforced by the caller's [ensureExtension]. Blocks the calling thread.
 */
fun saveFile(
    title: String,
    suggestedName: String,
    extension: String,
    description: String,
    ensureExtension: (String) -> String,
    startDir: String? = null,
): File? {
    if (isMacOs()) {
        // FileDialog renders as a native NSSavePanel on macOS.
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE).apply {
            directory = startDir
            file = suggestedName
            isVisible = true   // blocks until the user picks a file and returns
        }
        val fileName = dialog.file ?: return null   // null means the user cancelled
        // The native dialog applies no extension filter, so the extension is added here. A null
        // directory yields a path relative to the working directory.
        return File(dialog.directory ?: "", ensureExtension(fileName))
    }
    // Elsewhere, Swing's JFileChooser.
    val chooser = JFileChooser(startDir).apply {
        dialogTitle = title
        fileSelectionMode = JFileChooser.FILES_ONLY
        // With the accept-all option off, this filter is the only one offered. It limits the
        // listing but does not append the extension, so ensureExtension is applied below.
        isAcceptAllFileFilterUsed = false
        fileFilter = FileNameExtensionFilter(description, extension)
        selectedFile = File(suggestedName)
    }
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
    val chosen = chooser.selectedFile ?: return null
    return File(chosen.parentFile, ensureExtension(chosen.name))
}

/** Save a zip archive via the platform file dialog. Blocks the calling thread. */
fun saveZipFile(title: String, suggestedName: String): File? =
    saveFile(title, suggestedName, "zip", "Zip archive (*.zip)", ::ensureZipExtension)

/**
 * A missing os.name property counts as not macOS.
 */
private fun isMacOs(): Boolean =
    System.getProperty("os.name").orEmpty().contains("mac", ignoreCase = true)

/**
 * The check ignores case: "a.ZIP" is kept as is, while "report" becomes "report.zip".
 */
private fun ensureZipExtension(name: String): String =
    if (name.endsWith(".zip", ignoreCase = true)) name else "$name.zip"
