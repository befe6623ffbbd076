/*
 * Each entry pairs a line-comment marker with block-comment delimiters; entries given fewer
 * arguments keep the empty defaults.
 */
package dev.selsalio

internal enum class Syntax(
    val lineComment: String = "",
    val blockStart: String = "",
    val blockEnd: String = ""
) {
    C_LIKE("//", "/*", "*/"),
    PYTHON("#"),
    SHELL("#"),
    CONFIG("#"),
    JSON(),
    SQL("--", "/*", "*/"),
    MARKUP("", "<!--", "-->"),
    CSS("", "/*", "*/")
}
