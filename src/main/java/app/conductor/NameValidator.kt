package app.conductor

/** Name-conflict checks for creating and renaming units, scenarios and chains. */
object NameValidator {

    /** True only when [name] is non-blank but no folder is given. */
    fun needsDefaultFolder(name: String, folderId: String?): Boolean {
        // A blank name never asks for a default folder, even with no folderId.
        return name.isNotBlank() && folderId == null
    }

    /** Conflict message for a unit named [name] in the given module and package, or null. */
    fun unitConflictMessage(
        state: ConductorState,
        moduleId: String?,
        packageId: String?,
        name: String,
    ): String? {
        return if (NameLookup.findUnit(state.flows, moduleId, packageId, name) != null) {
            "Another unit in this folder has this name."
        } else {
            null
        }
    }

    /**
     * Like [unitConflictMessage], but falls back to the first module when [moduleId] is null.
     * A blank name never conflicts.
     */
    fun resolveUnitConflict(
        state: ConductorState,
        moduleId: String?,
        packageId: String?,
        name: String,
    ): String? {
        // Checked before the module fallback, so a blank name skips the lookup entirely.
        if (name.isBlank()) return null
        // With no modules, the check runs with a null module.
        val resolvedModule = moduleId ?: state.modules.firstOrNull()?.id
        return unitConflictMessage(state, resolvedModule, packageId, name)
    }

    /** Conflict message for a scenario named [name] in the given folder and package, or null. */
    fun scenarioConflictMessage(
        state: ConductorState,
        folderId: String?,
        packageId: String?,
        name: String,
    ): String? {
        return if (NameLookup.findScenario(state.pipelines, folderId, packageId, name) != null) {
            "Another scenario in this folder has this name."
        } else {
            null
        }
    }

    /** Conflict message for a chain named [name] in the given module, or null. */
    fun chainConflictMessage(
        state: ConductorState,
        moduleId: String?,
        name: String,
    ): String? {
        return if (NameLookup.findChain(state.chains, moduleId, name) != null) {
            "Another chain in this module has this name."
        } else {
            null
        }
    }

    /**
     * Conflict message for a rename of [target] to [name]. Returns an error message when a sibling
     * already holds [name], or null when the rename is valid or the target is not found.
     * Excludes the target from its own name check.
     */
    fun renameConflictMessage(state: ConductorState, target: ScenarioNode, name: String): String? {
        // Any other node kind returns null, so it never reports a conflict.
        return when (target) {
            is ScenarioNode.Flow -> {
                // An id missing from state means no conflict, not an error.
                val unit = state.flows.firstOrNull { it.id == target.id } ?: return null
                // Uses the unit's stored module and package and passes its id, so the unit is
                // never matched against itself.
                if (NameLookup.findUnit(state.flows, unit.moduleId, unit.packageId, name, unit.id) != null) {
                    "Another unit in this folder has this name."
                } else null
            }
            is ScenarioNode.Pipeline -> {
                val scenario = state.pipelines.firstOrNull { it.id == target.id } ?: return null
                // Passes the scenario's own id, so it is excluded from the search.
                if (NameLookup.findScenario(
                        state.pipelines,
                        scenario.folderId,
                        scenario.packageId,
                        name,
                        scenario.id,
                    ) != null
                ) {
                    "Another scenario in this folder has this name."
                } else null
            }
            is ScenarioNode.Chain -> {
                val chain = state.chains.firstOrNull { it.id == target.id } ?: return null
                // Passes the chain's own id, so keeping the current name is allowed.
                if (NameLookup.findChain(state.chains, chain.moduleId, name, chain.id) != null) {
                    "Another chain in this module has this name."
                } else null
            }
            else -> null
        }
    }
}
