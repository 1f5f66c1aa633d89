/*
 * Opens the shared new-page dialog set up for naming a scenario. It uses its own UI id and the
 * indigo tone.
 */
package app.conductor

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.uiId

/**
 * This is private to the file, so it can share its name with the chain form's template.
 */
private val template = NewPageTemplate(
    title = "New scenario",
    kind = "scenario",
    tone = PillTone.Indigo,
    placeholder = "Scenario name",
)

/** The modal that collects a name for a new scenario. */
@Composable
internal fun NewScenarioForm(
    value: String?,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    validate: (String) -> String? = { null },
) {
    // If the caller gives no validate, it returns null for every name.
    NewPageDialog(template, Modifier.uiId("flows.newScenario"), value, validate, onValueChange, onDismiss)
}
