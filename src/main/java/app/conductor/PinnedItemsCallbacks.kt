/*
 * Pairs the pinned entries with click, pin and remove handlers, each taking one entry.
 */
package app.conductor

class PinnedItemsCallbacks(
    val items: List<PinnedItemEntry>,
    val onItemClick: (PinnedItemEntry) -> Unit,
    val onItemPin: (PinnedItemEntry) -> Unit,
    val onItemRemove: (PinnedItemEntry) -> Unit,
)
