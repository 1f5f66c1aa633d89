/*
 * Holds what a new flow needs: name, optional package and module, description, tags and template.
 */
package app.conductor

data class NewFlowResult(
    val name: String,
    val packageId: String?,
    val moduleId: String?,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val template: FlowTemplate = FlowTemplate.Blank,
)
