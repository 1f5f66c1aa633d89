/*
 * Turns a failure trace into a plain hint. The not-found pattern is tried before the timeout one,
 * so a trace that matches both gets the not-found hint.
 */
package app.conductor

/** Explains a failed step's trace in plain words. */
object TextAnalyzer {
    /**
     * \1 requires the same quote character that opened the name, so `not found: "Log in"` yields
     * Log in as group 2.
     */
    private val NOT_FOUND = Regex("""not found.*?(['"])(.+?)\1""", RegexOption.IGNORE_CASE)
    private val TIMED_OUT = Regex("""timed out|timeout""", RegexOption.IGNORE_CASE)

    /** The explanation for [trace], or null when its wording names no known failure. */
    fun analyze(trace: String): String? {
        NOT_FOUND.find(trace)?.let { return "Nothing on the screen matched “${it.groupValues[2]}”." }
        if (TIMED_OUT.containsMatchIn(trace)) return "The step ran out of time before the screen was ready."
        return null
    }
}
