/*
 * Describes one pinned item by identifier, name, run kind, step count and status.
 */
package app.conductor

data class PinnedItemEntry(
    val id: String,
    val name: String,
    val targetType: RunKind,
    val stepCount: Int,
    val status: NodeType,
)
