/*
 * Describes one scenario, with an optional external key and a key-setting callback.
 */
package app.conductor

data class ScenarioCase(
    val scenarioId: String,
    val scenarioName: String,
    val externalKey: String?,
    val setKey: (String) -> Unit,
)
