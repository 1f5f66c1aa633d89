package app.conductor

fun isBundleFileName(name: String): Boolean =
    name.endsWith(".e2ebundle", ignoreCase = true)

fun bundleFileNameFor(name: String): String {
    // Runs of other characters become one dash, so "My Run #2" gives "my-run-2.e2ebundle"; a name
    // with nothing left falls back to "e2e-bundle".
    val sanitized = name
        .lowercase()
        .replace(Regex("[^a-z0-9._-]+"), "-")
        .trim('-')
        .ifBlank { "e2e-bundle" }
    // Keeps an existing suffix so it is never doubled.
    return if (isBundleFileName(sanitized)) sanitized else "$sanitized.e2ebundle"
}

/** Writes [content] to a file chosen by the user; the result holds null when no file was chosen. */
fun writeBundle(content: String, name: String, dir: String): Result<String?> = runCatching {
    val target = saveFile(
        title = "Export bundle",
        startDir = dir,
        suggestedName = bundleFileNameFor(name),
        extension = "e2ebundle",
        description = "E2E Bundle (*.e2ebundle)",
        ensureExtension = ::bundleFileNameFor,
    ) ?: return@runCatching null
    target.writeText(content)
    target.absolutePath
}
