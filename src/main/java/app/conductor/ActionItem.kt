package app.conductor

/**
 * Only onDismiss is required; the other handlers may be null.
 */
class ActionItem(
    val folderPath: String,
    val onDismiss: () -> Unit,
    val onSecondaryAction: (() -> Unit)?,
    val onTertiaryAction: (() -> Unit)?,
    val onClearScreenshots: (() -> Unit)?,
)
