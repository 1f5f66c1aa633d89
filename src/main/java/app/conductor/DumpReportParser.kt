package app.conductor

/**
 * Turns the `[diag]` lines attached to a failed step into structured [FailureDiagnosis] data.
 */
object DumpReportParser {
    // Matches a double-quoted run of text, honoring backslash-escaped quotes inside it. Shared by the
    // "found" list and the near-miss list, which both carry quoted screen texts.
    private val QUOTED = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")

    // "Near misses for '<query>': <comma-separated quoted texts>" — query may itself contain quotes.
    private val NEAR_MISS = Regex("""^Near misses for '.*?':\s*(.*)$""")

    // An input age, anchored at the end: "<phrase> (<ms> ms ago)", optionally with an ", ack …"
    // clause before the trailing age. Anchoring on the final "(NNN ms ago)" lets the phrase contain
    // periods. The optional ack clause means the base phrase is the text before it, so we don't
    // have to know the ack wording here.
    private val LAST_INPUT_AGE = Regex("""^(.*?)(?:, ack .*)? \((\d+) ms ago\)$""")

    // "fresh dump, 2017 ms old, 143 nodes" → tag + node count. The age is dropped.
    private val DUMP_HEADER = Regex("""^(fresh|cached) dump, (?:\d+) ms old, (\d+) nodes$""")

    fun parse(reason: String): FailureDiagnosis {
        val lines = reason.lines()

        // Everything before the first [diag] line is the human trace, blank lines dropped.
        // Fall back to the whole reason if there are no header lines.
        val headerLines = lines.takeWhile { "[diag]" !in it }.map { it.trim() }.filter { it.isNotEmpty() }
        // When the reason starts with a [diag] line or has only blank lines before one, the trace
        // keeps the whole reason, [diag] lines included.
        val humanTrace = if (headerLines.isEmpty()) reason.trim() else headerLines.joinToString("\n")

        // Seed with the raw trace, then fold each [diag] line in. Unknown lines are kept as notes.
        val seeded = FailureDiagnosis(error = humanTrace, explanation = TextAnalyzer.analyze(humanTrace))
        // Only the text after the first "[diag]" on a line is kept, so indentation or a prefix
        // before the tag doesn't matter.
        return lines.mapNotNull { raw ->
            if ("[diag]" !in raw) null else raw.substringAfter("[diag]", "").trim()
        }.fold(seeded) { diagnosis, line -> applyLine(diagnosis, line) }
    }

    /** Folds one decoded `[diag]` line (already past the `[diag]` tag) into [d]. */
    private fun applyLine(d: FailureDiagnosis, text: String): FailureDiagnosis = when {
        // The lazy query match stops at the first "':", and only the text after that colon is
        // parsed, so quotes inside the query never reach the list.
        NEAR_MISS.find(text) != null -> d.copy(nearMisses = parseFoundTexts(NEAR_MISS.find(text)!!.groupValues[1]))
        text.startsWith("Found texts:") -> d.copy(
            screenTexts = parseFoundTexts(text.removePrefix("Found texts:")))
        text.startsWith("Last input:") -> d.copy(
            lastInput = formatLastInput(text.removePrefix("Last input:").trim()))
        text.startsWith("Last read:") -> d.copy(
            lastRead = formatLastRead(text.removePrefix("Last read:").trim()))
        else -> d.copy(notes = d.notes + text)
    }

    /** Parses a quoted, comma-separated list into its de-quoted, non-blank texts. */
    private fun parseFoundTexts(csv: String): List<String> =
        QUOTED.findAll(csv).map { it.groupValues[1].replace("\\\"", "\"") }
            .filter { it.isNotBlank() }
            .toList()

    /**
     * Renders a raw last-input reason with its trailing age in readable duration form:
     * `"<phrase> (<ms> ms ago)"` → `"<phrase>, <duration> before"`. An `", ack …"` clause before
     * the trailing age is dropped. Returns the input unchanged if no trailing age parses.
     */
    fun formatLastInput(raw: String): String {
        val match = LAST_INPUT_AGE.find(raw) ?: return raw
        // For "tap, ack sent (1500 ms ago)" the lazy base stops before the optional ack clause, so
        // base is "tap" and millis is "1500".
        val (base, millis) = match.destructured
        return base + ", " + DurationFormatter.formatDuration(millis.toLong()) + " before"
    }

    /**
     * Renders a raw last-read reason. A reason starting with `"none"` becomes
     * `"no screen was read"`; a dump reason `"fresh dump, <ms> ms old, <N> nodes"` becomes
     * `"fresh, N elements"` (kind preserved, the age dropped). Unrecognized input is
     * returned unchanged.
     */
    fun formatLastRead(raw: String): String {
        // Any reason with this prefix matches, whatever follows it.
        if (raw.startsWith("none")) {
            return "no screen was read"
        }
        val match = DUMP_HEADER.find(raw) ?: return raw
        val (kind, nodes) = match.destructured
        // "cached dump, 2017 ms old, 143 nodes" becomes "cached, 143 elements".
        return "$kind, $nodes elements"
    }
}
