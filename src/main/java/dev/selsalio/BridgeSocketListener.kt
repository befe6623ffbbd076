/*
 * Receives WebSocket events off the main thread and hands them to BridgeClient through
 * client.main. Each text frame is parsed as JSON and reported through frame. Heartbeats stop
 * there; other events pass through socketStream.accept, whose output is delivered directly or, for
 * chat.state, coalesced through latestChatState. A parse failure sets a status, and a stream
 * failure queues one resubscription guarded by recoveryQueued. Failures and closes report through
 * client.lost, and a 401 or 403 also clears session data first.
 */
package dev.selsalio

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class BridgeSocketListener(
    private val gen: Int,
    private val client: BridgeClient,
    private val frame: () -> Unit,
    private val socketStream: SnapshotStream,
    private val recoveryQueued: AtomicBoolean,
    private val latestChatState: AtomicReference<JSONObject?>,
    private val computer: Computer
) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        // A listener whose gen differs from client.generation drops every message.
        if (gen != client.generation) return
        val event = try {
            JSONObject(text)
        } catch (_: Exception) {
            // The generation is checked again on the main thread because it can change before the
            // posted block runs.
            client.main.post {
                if (gen == client.generation) client.update {
                    it.copy(status = "服务端响应不受支持，请更新或重新连接")
                }
            }
            return
        }
        // frame runs for every parsed event, heartbeats included, because it comes before the
        // heartbeat filter.
        frame()
        if (event.optString("type") == "connection.heartbeat") return
        val batch = try {
            socketStream.accept(event)
        } catch (_: Exception) {
            val selected = client.mutable.value.thread
            // compareAndSet keeps at most one resubscription pending, and selected is captured
            // here so the resubscription only happens if the same thread is still selected.
            if (recoveryQueued.compareAndSet(false, true)) client.main.post {
                if (gen == client.generation && client.mutable.value.thread == selected) selected?.let(
                    client::subscribeCodexStream
                )
                recoveryQueued.set(false)
            }
            return
        } ?: return
        if (batch.optString("type") != "chat.state") {
            client.main.post { if (gen == client.generation) client.receive(batch) }
            return
        }
        batch.optJSONObject("data")?.optJSONObject("snapshot")?.let { snapshot ->
            conversationMessages(snapshot)
        }
        // Coalesce chat.state events: only the latest pending one is delivered on the main thread.
        if (latestChatState.getAndSet(batch) == null) client.main.post {
            // Example: if three chat.state batches arrive before this runs, only one block is
            // posted and it delivers the third; the slot is then null, so the next batch posts a
            // new block.
            val latest = latestChatState.getAndSet(null)
            if (latest != null && gen == client.generation) client.receive(latest)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        client.main.post {
            // A null response gives a null code, which is not in the list.
            if (gen == client.generation && response?.code in listOf(401, 403)) {
                client.wanted = false
                client.cacheRestoreTicket += 1
                client.saveReading?.let(client.main::removeCallbacks)
                client.reading.clear(computer)
                client.forgetMedia(computer)
                client.update {
                    it.copy(
                        claude = ClaudeView(),
                        sessions = emptyList(),
                        snapshot = null,
                        historyTarget = null
                    )
                }
            }
            client.lost(
                gen,
                "Connection lost" + (response?.code?.let { ": $it" } ?: "")
            )
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        client.main.post { client.lost(gen, "Disconnected") }
    }
}
