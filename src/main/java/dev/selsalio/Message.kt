/*
 * Holds one message's role, text, flags and attachment lists, and every field after text defaults
 * to empty or false.
 */
package dev.selsalio

data class Message(
    val id: String,
    val role: String,
    val text: String,
    val truncated: Boolean = false,
    val turn: String = "",
    val command: String = "",
    val status: String = "",
    val deferred: Boolean = false,
    val bodyRevision: String = "",
    val images: List<MessageImage> = emptyList(),
    val files: List<MessageFile> = emptyList(),
) {
    /**
     * The match is exact and case-sensitive, so any other role, including an empty one, counts as
     * collapsible.
     */
    val collapsible get() = role != "You" && role != "Codex" && role != "sessionError"
}
