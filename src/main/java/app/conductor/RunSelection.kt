package app.conductor

/** A runnable target picked in the tree or editor. */
sealed class RunSelection {
    /**
     * Equality depends on the variant, so Flow and Pipeline with one id differ.
     */
    data class Flow(val id: String) : RunSelection()
    data class Pipeline(val id: String) : RunSelection()
    data class Chain(val id: String) : RunSelection()
}
