package app.conductor

/** A quick action the command palette can run, described by a label and an optional hint. */
data class PaletteCommand(val label: String, val hint: String? = null, val action: () -> Unit)
