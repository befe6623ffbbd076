/*
 * Holds a turn number together with its model and permission mode.
 */
package dev.selsalio

data class ClaudeRuntime(val turn: Long, val model: String, val permissionMode: String)
