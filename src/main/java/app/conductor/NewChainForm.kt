/*
 * Opens the shared new-page dialog set up for naming a chain, passing along the current text, the
 * validation and the callbacks.
 */
package app.conductor

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.uiId

/**
 * This is private to the file, so it does not clash with the scenario form's template of the same
 * name.
 */
private val template = NewPageTemplate(
    title = "New chain",
    kind = "chain",
    tone = PillTone.Warn,
    placeholder = "Chain name",
)

/** The modal that collects a name for a new chain. */
@Composable
internal fun NewChainForm(
    value: String?,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    validate: (String) -> String? = { null },
) {
    NewPageDialog(template, Modifier.uiId("flows.newChain"), value, validate, onValueChange, onDismiss)
}
