/*
 * Decides whether a piece of text names a workspace path and turns such paths into document links.
 * workspacePath is the shared filter. bareWorkspacePaths scans free text for candidates and keeps
 * those it accepts, while documentLink resolves a link destination against the linking document's
 * folder.
 */
package dev.selsalio

private val drivePath = Regex("")
private val uriScheme = Regex("")
private val knownFile = Regex("")
private val commonNames = setOf("Makefile", "Dockerfile", "CMakeLists.txt", "src", "lib", "include", "tests", "docs", "scripts")
private val bareWord = Regex("")

/**
 * Returns the trimmed value when it is accepted, otherwise null. When explicit is set, the
 * single-word and short-path rules are relaxed.
 */
fun workspacePath(value: String, explicit: Boolean = false): String? {
    val trimmed = value.trim()
    // Empty input, input over 4096 characters, or input with control characters is rejected.
    if (trimmed.isEmpty() || trimmed.length > 4096 || trimmed.any { it.isISOControl() }) return null
    if (trimmed.startsWith("//") || trimmed.startsWith("\\\\") || trimmed.startsWith("#")) return null
    if ("://" in trimmed && !trimmed.startsWith("file:///")) return null
    if (drivePath.containsMatchIn(trimmed) || trimmed.startsWith("file:///") || trimmed.startsWith("sandbox:/")) {
        return trimmed.takeUnless { it.startsWith("file:////") || it.startsWith("sandbox://") }
    }
    if (uriScheme.containsMatchIn(trimmed) && !knownFile.containsMatchIn(trimmed)) return null
    if ("://" in trimmed) return null
    if (trimmed.any { it in "" }) return null
    if (':' in trimmed && !Regex("").matches(trimmed)) return null
    // Rooted and dot-relative paths are accepted without further checks.
    if (trimmed.startsWith("/") || trimmed.startsWith("./") || trimmed.startsWith("../")) return trimmed
    val segments = trimmed.replace('\\', '/').split(*charArrayOf())
    if (!explicit && ' ' in trimmed && segments.size == 1) return null
    // Unless explicit, a single word or short path needs a common name or a known file type.
    val unqualified = (!explicit && trimmed !in commonNames && !knownFile.containsMatchIn(trimmed)) &&
        (segments.size <= 1 || (segments.last().isNotEmpty() && segments.first() !in commonNames && segments.size <= 2))
    // "src" passes even when explicit is false, because it is in commonNames.
    return trimmed.takeIf { !unqualified }
}

/**
 * The range covers only the trimmed value, so trimmed trailing characters fall outside it. Bare
 * common names are skipped here, even though workspacePath accepts them.
 */
fun bareWorkspacePaths(text: String): List<IntRange> =
    bareWord.findAll(text).mapNotNull { match ->
        val value = match.value.trimEnd(*charArrayOf())
        (match.range.first until match.range.first + value.length)
            .takeIf { value.isNotEmpty() && value !in commonNames && workspacePath(value) != null }
    }.toList()

/**
 * The check uses the lowercased text after the last dot.
 */
fun isMarkdownDocument(name: String): Boolean =
    name.substringAfterLast('.', "").lowercase() in setOf("", "", "", "", "")

fun documentLink(path: String, destination: String): String? {
    // Because explicit is true here, bare names need no common name or known file type.
    val target = workspacePath(destination, explicit = true) ?: return null
    if (drivePath.containsMatchIn(target) || target.startsWith('/') ||
        target.startsWith("file:///") || target.startsWith("sandbox:/")) return target
    // A path of "docs\guide.md" gives the directory "docs", so a target of "a.md" becomes
    // "docs/a.md". A path with no slash leaves the target unchanged.
    val directory = path.replace('\\', '/').substringBeforeLast('/', "")
    return if (directory.isNotEmpty()) "$directory/$target" else target
}
