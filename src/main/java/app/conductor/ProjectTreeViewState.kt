package app.conductor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Persisted open/closed state of the project tree sections and packages.
 */
@Serializable
@SerialName("ge.devtool.app.e2e.ui.conductor.ProjectTreeViewState")
data class ProjectTreeViewState(
    val openSections: Map<String, Boolean> = emptyMap(),
    val openPackages: Map<String, Boolean> = emptyMap(),
)
