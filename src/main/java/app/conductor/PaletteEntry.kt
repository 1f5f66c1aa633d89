/*
 * Four row kinds share a label and an optional subtitle, and each carries a target id or an
 * action, so palette code dispatches with an exhaustive when over these subclasses.
 */
package app.conductor

/** A flat command-palette row: chain / flow / pipeline navigation or a quick action. */
sealed class PaletteEntry {
    abstract val label: String
    abstract val sub: String?
    data class ChainItem(override val label: String, override val sub: String?, val chainId: String) : PaletteEntry()
    data class FlowItem(override val label: String, override val sub: String?, val flowId: String) : PaletteEntry()
    data class PipelineItem(override val label: String, override val sub: String?, val pipelineId: String) : PaletteEntry()
    data class CommandItem(override val label: String, override val sub: String?, val action: () -> Unit) : PaletteEntry()
}
