package app.conductor

/**
 * Only onFirst is required; the other handlers may be null.
 */
class ActionItem(
    val label: String,
    val onFirst: () -> Unit,
    val onSecond: (() -> Unit)?,
    val onThird: (() -> Unit)?,
    val onFourth: (() -> Unit)?,
)
