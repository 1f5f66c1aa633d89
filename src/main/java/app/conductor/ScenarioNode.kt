/*
 * Tags a position in the scenario hierarchy by its level. Every variant carries an id plus the
 * shared current string, so callers can read current without matching on the subtype.
 */
package app.conductor

sealed class ScenarioNode {
    abstract val current: String

    data class Flow(val id: String, override val current: String) : ScenarioNode()
    data class Pipeline(val id: String, override val current: String) : ScenarioNode()
    data class Chain(val id: String, override val current: String) : ScenarioNode()
    data class Package(val id: String, override val current: String) : ScenarioNode()
    data class Module(val id: String, override val current: String) : ScenarioNode()
    data class ScenarioFolder(val id: String, override val current: String) : ScenarioNode()
    data class Project(val id: String, override val current: String) : ScenarioNode()
}
