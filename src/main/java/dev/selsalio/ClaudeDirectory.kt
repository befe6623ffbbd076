/*
 * Pairs raw JSON lists of sessions and projects into one value.
 */
package dev.selsalio

import org.json.JSONObject

data class ClaudeDirectory(
    val sessions: List<JSONObject>,
    val projects: List<JSONObject>,
)
