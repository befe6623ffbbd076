/*
 * Describes one tool request, keyed by turn and id, with an allow flag.
 */
package dev.selsalio

data class ClaudeToolRequest(
    val key: ClaudeRequestKey,
    val tool: String,
    val description: String,
    val canAllow: Boolean
)
