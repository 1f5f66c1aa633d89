/*
 * Keeps the project tree's open state in a ConfigStore that loads when this object first
 * initializes.
 */
package app.conductor

import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.ConfigStore

object ProjectTreeViewStore {
    private val store = ConfigStore<ProjectTreeViewState>(
        AppPaths.projectTreeViewStateFile().name,
        ProjectTreeViewState.serializer(),
        ProjectTreeViewState(),
        AppPaths.projectTreeViewStateFile().parentFile,
    ).also { it.load() }

    fun getCurrent(): ProjectTreeViewState = store.value

    fun save(openSections: Map<String, Boolean>, openPackages: Map<String, Boolean>) {
        // Both maps replace the stored state together, so callers must pass the full current state
        // for each.
        store.saveAsync(ProjectTreeViewState(openSections = openSections, openPackages = openPackages))
    }
}
