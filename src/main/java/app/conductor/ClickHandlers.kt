/*
 * Bundles three callbacks for validation, selection and dismissal; by default the validator
 * returns null and the other two do nothing.
 */
package app.conductor

class ClickHandlers(
    val validator: (List<String>, List<String>, Boolean, String, String?) -> String? = { _, _, _, _, _ -> null },
    val onSelect: (List<String>, Boolean, String, String?) -> Unit = { _, _, _, _ -> },
    val onDismiss: (List<String>, Boolean, String) -> Unit = { _, _, _ -> },
)
