/*
 * Maps a flow key to one of the conductor's actions using suite progress, pipeline run status and
 * chain run state. Both resolvers build on canAccess and the root-node check.
 */
package app.conductor

object FlowPermissions {

    fun canAccess(
        conductor: ConductorState,
        source: ActionSource,
        key: String
    ): Boolean {
        // Missing suite progress leaves only the PRIMARY scope lookup able to grant access.
        val allowed = conductor.suiteProgress?.enabledKeys ?: emptySet()
        // The scope lookup only runs when the key is not already allowed.
        return FlowKey.of(source, key) in allowed ||
            source == ActionSource.PRIMARY && resolveFirst(conductor, key) != null
    }

    fun isEnabled(conductor: ConductorState, key: String): Boolean {
        return isRootNode(conductor, key) && !conductor.isChainActive(key)
    }

    private fun isRootNode(conductor: ConductorState, key: String): Boolean {
        val status = conductor.pipelineRunStatus
        return status != null && status.key == key && status.type == NodeType.FLOW
    }

    fun resolveAction(conductor: ConductorState, key: String): () -> Unit {
        // Order matters here. An enabled root node gets noAction before the rootAction branch, and
        // a root node whose chain is active falls through to rootAction.
        return when {
            isEnabled(conductor, key) -> conductor.actions.noAction
            isRootNode(conductor, key) -> conductor.actions.rootAction
            canAccess(conductor, ActionSource.PRIMARY, key) -> conductor.actions.chainAction
            else -> conductor.actions.noAction
        }
    }

    fun resolveFallbackAction(
        conductor: ConductorState,
        key: String
    ): () -> Unit {
        // A chain state for this key with progress 0 blocks chaining, so the result falls back to
        // rootAction.
        val chainRunning = conductor.chainRunState?.let { it.id == key && it.progress == 0L } ?: false
        val canChain = !chainRunning && canAccess(conductor, ActionSource.SECONDARY, key)
        return if (canChain) {
            conductor.actions.chainAction
        } else {
            conductor.actions.rootAction
        }
    }
}
