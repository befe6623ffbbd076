/*
 * Completes a suspended detail read for one message. The reply's data must match the current
 * connection generation, computer and thread, and for a non-live message it must also match the
 * expected body revision. The data then becomes an untruncated copy of the message.
 */
package dev.selsalio

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONObject

internal class ItemDetailHandler(
    private val continuation: CancellableContinuation<Message>,
    private val connection: Int,
    private val client: BridgeClient,
    private val computer: Computer,
    private val thread: String,
    private val live: Boolean,
    private val message: Message,
    private val key: String
) : (JSONObject) -> Unit {
    override fun invoke(event: JSONObject) {
        // A cancelled or already resumed continuation ignores the reply.
        if (!continuation.isActive) return
        val data = event.optJSONObject("data")
        val revision = data?.optString("bodyRevision").orEmpty()
        // Any mismatch fails the read; for a non-live message with a set bodyRevision, a different
        // revision in the reply also fails.
        if (data == null || connection != client.generation || client.mutable.value.current != computer ||
            client.mutable.value.thread != thread || (!live && message.bodyRevision.isNotEmpty() &&
                revision != message.bodyRevision)
        ) {
            continuation.resumeWithException(IllegalStateException("Detail read failed"))
            return
        }
        val detail = message.copy(
            text = data.optString("text"),
            command = data.optString("command"),
            truncated = false,
            bodyRevision = revision
        )
        // Only non-live details are stored in bodyCache under key.
        if (!live) {
            client.bodyCache[key] = detail
            // Evict oldest bodies: at most 4 entries, and at most 8M chars while more than one remains.
            while (client.bodyCache.size > 4 || (client.bodyCache.size > 1 &&
                    client.bodyCache.values.sumOf { it.text.length } > 8_000_000)
            ) client.bodyCache.remove(client.bodyCache.keys.first())
        }
        continuation.resume(detail)
    }
}
