/*
 * Holds scenario callbacks whose defaults ignore their arguments, so callers supply only the
 * handlers they use.
 */
package app.conductor

class ScenarioCallbacks(
    val nameProvider: (String, String, String) -> String = { _, _, _ -> "" },
    val pairHandler: (String, String) -> Unit = { _, _ -> },
    val textHandler: (String) -> Unit = { _ -> },
    val listHandler: (List<String>, String) -> Unit = { _, _ -> },
)
