/*
 * Identifies a request by turn and id; equality compares both fields.
 */
package dev.selsalio

data class ClaudeRequestKey(val turn: Long, val id: String)
