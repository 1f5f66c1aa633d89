package app.conductor

/** A single row in a picker list. */
data class PickerItem(val id: String?, val label: String, val sub: String? = null, val icon: String? = null)
