/*
 * Shows a text button that sends a chat.queue.cancel mutation for this id, then clears the queue
 * inspection state to null.
 */
package dev.selsalio

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun chatPageCancelButton(client: BridgeClient, state: ViewState, id: String, queueInspection: MutableState<String?>) {
    TextButton(onClick = {
        client.mutate(state, "chat.queue.cancel", id = id)
        queueInspection.value = null
    }, content = chatPageCancelLabel)
}
