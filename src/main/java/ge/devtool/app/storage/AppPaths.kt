/*
 * The home folder is resolved again on every call, so a later change to the conductor.home
 * property applies to later lookups.
 */
package ge.devtool.app.storage

import java.io.File

/**
 * Where the program keeps its files: ~/.conductor, or the folder that the `conductor.home`
 * system property names.
 */
object AppPaths {
    private fun homeDir(): File =
        System.getProperty("conductor.home")?.let(::File) ?: File(System.getProperty("user.home"), ".conductor")

    fun projectTreeViewStateFile(): File = File(homeDir(), "project-tree-view.json")
}
