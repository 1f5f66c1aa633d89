package app.conductor

import androidx.compose.ui.graphics.Color
import ge.devtool.app.model.DevicePlatform

/** Starting content of a new flow. */
enum class FlowTemplate { Blank }

/** A user-defined command from the new-command dialog; a null [platform] means any. */
data class SavedCommand(
    val id: String,
    val display: String,
    val icon: String,
    val command: String,
    val platform: DevicePlatform?,
)

/** iOS features stay off unless the `conductor.ios` system property is "true". */
object IosSupport {
    fun isEnabled(): Boolean = java.lang.Boolean.getBoolean("conductor.ios")
}

/** Fill and text colours of the tag chips. */
object BrandColors {
    val brandColor = Color(0xFF5B5BD6)
    val whiteColor = Color.White
}

/** Finds an item by name (trimmed, any case) in one folder, leaving out the item with [excludeId]. */
object NameLookup {
    private fun same(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)

    fun findUnit(flows: List<FlowDef>, moduleId: String?, packageId: String?, name: String, excludeId: String? = null): FlowDef? =
        flows.firstOrNull { it.id != excludeId && it.moduleId == moduleId && it.packageId == packageId && same(it.name, name) }

    fun findScenario(pipelines: List<ClassInfo>, folderId: String?, packageId: String?, name: String, excludeId: String? = null): ClassInfo? =
        pipelines.firstOrNull { it.id != excludeId && it.folderId == folderId && it.packageId == packageId && same(it.name, name) }

    fun findChain(chains: List<ChainDef>, moduleId: String?, name: String, excludeId: String? = null): ChainDef? =
        chains.firstOrNull { it.id != excludeId && it.moduleId == moduleId && same(it.name, name) }
}
