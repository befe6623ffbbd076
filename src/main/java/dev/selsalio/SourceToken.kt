/*
 * Half-open start-to-end span of source text with its highlight kind.
 */
package dev.selsalio

data class SourceToken(val start: Int, val end: Int, val kind: TokenKind)
