/*
 * Wraps a chat-selecting callback and a fixed id into a no-argument action.
 */
package dev.selsalio

internal class ChatPageSelectChatAction(
    private val selectChat: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        selectChat(id)
    }
}
