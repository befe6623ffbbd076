/*
 * Keeps one WebSocket per computer that streams conversation notifications, resuming from a saved
 * cursor and reconnecting with backoff. sync reconciles the live connections against a computer
 * list, and each Connection first loads its saved progress on a background executor. Then, on the
 * main Handler, it opens a socket, waits for a hello that lists the subscribe capability, sends a
 * subscribe command carrying the cursor, and handles result and notification frames. A
 * per-connection generation counter makes callbacks from replaced sockets do nothing. After each
 * handled frame, changed progress is written back through the same executor.
 */
package dev.selsalio

import android.os.Handler
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

internal class NotificationConnections(
    private val http: OkHttpClient,
    private val main: Handler,
    private val store: SecureStore,
    private val received: (ConversationNotification) -> Unit,
    private val status: (String, String?) -> Unit,
    private val resynchronized: (String) -> Unit = {},
) {
    // Keyed by computer id; only sync and stop add or remove entries.
    private val connections = mutableMapOf<String, Connection>()
    // A single daemon thread runs store reads and writes off the main thread in the order they are
    // submitted.
    private val storage = Executors.newSingleThreadExecutor { task ->
        Thread(task, "selsalio-notification-progress").apply { isDaemon = true }
    }

    fun sync(computers: List<Computer>) {
        // Copied with toList first, so entries can be removed while the keys are being walked.
        connections.keys.toList().filter { id -> computers.none { it.id == id } }.forEach {
            connections.remove(it)?.close()
        }
        computers.forEach { computer ->
            val current = connections[computer.id]
            // Running connections are kept as they are; only stopped ones, such as revoked or
            // unsupported, are closed and replaced, so calling sync again retries them.
            if (current != null && !current.stopped) return@forEach
            current?.close()
            connections[computer.id] = Connection(computer).apply { start() }
        }
    }

    fun stop() {
        connections.values.forEach(Connection::close)
        connections.clear()
    }

    private inner class Connection(val computer: Computer) {
        /**
         * Prefix of the store entries read here: key itself for the older id list, plus key:cursor
         * and key:progress.
         */
        val key = "notifications:${computer.id}"
        var progress = NotificationProgress()
        var socket: WebSocket? = null
        /**
         * Raised by every open, lost and close; callbacks compare the value they captured against
         * it and ignore themselves once it has moved on.
         */
        var generation = 0
        var retry = 0
        /**
         * Only result and error frames whose id equals the latest subscribe command id are treated
         * as the subscription's reply.
         */
        var subscribeID = ""
        var stopped = false

        fun start() {
            storage.execute {
                // Fall back to the older separate id list and cursor entries when no saved progress exists.
                val loaded = runCatching { NotificationProgress.decode(store.get("$key:progress")) }.getOrNull() ?: run {
                    val ids = notificationIDs(runCatching { store.get(key) }.getOrNull())
                    // A saved cursor longer than 128 characters is discarded in favour of the last
                    // legacy id, or an empty string when there are none.
                    val cursor = runCatching { store.get("$key:cursor") }.getOrNull()?.takeIf { it.length <= 128 } ?: ids.lastOrNull().orEmpty()
                    NotificationProgress(cursor, ids)
                }
                main.post {
                    // If close ran while the store was being read, the socket is never opened.
                    if (stopped) return@post
                    progress = loaded
                    open()
                }
            }
        }

        /**
         * previous is the snapshot taken before a frame was handled; current is captured now, so
         * later changes cannot alter what this write stores.
         */
        fun save(previous: NotificationProgress) {
            val current = progress
            if (current == previous) return
            storage.execute { runCatching { store.put("$key:progress", current.encode()) } }
        }

        fun open() {
            if (stopped) return
            generation += 1
            val current = generation
            status(computer.id, "connecting")
            var acknowledged = false
            val alive = { current == generation && !stopped }
            // The socket is read before lost clears it; lost raises the generation, so callbacks
            // triggered by the cancel are then ignored.
            val fail = {
                val stale = socket
                lost(current)
                stale?.cancel()
                Unit
            }
            val heartbeat = watchConnection(main, alive, fail)
            // Reconnect if the subscription is not acknowledged in time.
            main.postDelayed({ if (alive() && !acknowledged) fail() }, 20_000)
            socket = http.newWebSocket(Request.Builder()
                .url(computer.origin.replaceFirst("https://", "wss://") + "/api/v1/ws")
                .header("Origin", computer.origin)
                .header("Authorization", "Bearer ${computer.token}")
                .build(), object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Any parseable frame, heartbeats included, resets the watchdog.
                        // Unparseable text is still posted, where checkNotNull throws and the
                        // catch reconnects.
                        val event = runCatching { JSONObject(text) }.getOrNull()
                        if (event != null) heartbeat()
                        if (event?.optString("type") == "connection.heartbeat") return
                        main.post {
                            if (!alive()) return@post
                            val original = progress
                            try {
                                when (checkNotNull(event).optString("type")) {
                                    "hello" -> {
                                        val features = event.getJSONObject("data").optJSONArray("capabilities")
                                        // A missing capabilities array counts as no capabilities.
                                        val ready = (0 until (features?.length() ?: 0)).any {
                                            features?.optString(it) == "notifications.subscribe"
                                        }
                                        if (!ready) {
                                            // Setting stopped blocks reconnects through lost and
                                            // open; only a later sync replaces this connection.
                                            stopped = true
                                            status(computer.id, "unsupported")
                                            webSocket.close(1000, "gateway update required")
                                            return@post
                                        }
                                        val id = UUID.randomUUID().toString()
                                        subscribeID = id
                                        val command = JSONObject()
                                            .put("id", id)
                                            .put("method", "notifications.subscribe")
                                            .put("cursor", progress.cursor)
                                        // send returns false when the socket cannot take the
                                        // message, which is treated as a lost connection.
                                        if (!webSocket.send(command.toString())) fail()
                                    }
                                    "result" -> {
                                        if (event.optString("id") != subscribeID) return@post
                                        val data = event.getJSONObject("data")
                                        // Backlog events are delivered before the cursor advances,
                                        // so each saved cursor follows what was delivered.
                                        objects(data.optJSONArray("events")).forEach(::accept)
                                        progress = progress.copy(notificationResumeCursor(data, progress.cursor))
                                        acknowledged = true
                                        // retry resets only if this socket stays current for 30
                                        // seconds, so a link that drops right after subscribing
                                        // keeps backing off.
                                        main.postDelayed({ if (alive()) retry = 0 }, 30_000)
                                        if (data.optBoolean("resynced") || data.optBoolean("gap")) {
                                            resynchronized(computer.id)
                                        }
                                        status(computer.id, if (data.optString("error").isBlank()) null else "unavailable")
                                    }
                                    "notification" -> accept(event.getJSONObject("data"))
                                    "notifications.status" -> status(computer.id, if (event.getJSONObject("data").optString("error").isBlank()) null else "unavailable")
                                    "error" -> {
                                        // A failed subscribe forces a reconnect; other errors only
                                        // report the gateway as unavailable.
                                        if (event.optString("id") == subscribeID) fail()
                                        else status(computer.id, "unavailable")
                                    }
                                }
                            } catch (_: Exception) {
                                fail()
                            } finally {
                                // Runs even after a failure, so progress changed before an
                                // exception is still saved.
                                save(original)
                            }
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                        main.post {
                            if (current != generation || stopped) return@post
                            // An HTTP 401 or 403 during the handshake stops the connection for
                            // good instead of retrying.
                            if (response?.code in listOf(401, 403)) {
                                stopped = true
                                status(computer.id, "revoked")
                            } else lost(current)
                        }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Replies to the peer's close so the close handshake can finish and
                        // onClosed can run.
                        webSocket.close(code, reason)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        main.post {
                            // Close code 1008 marks revocation only for the current socket; every
                            // other code goes to lost, which itself ignores stale generations.
                            if (code == 1008) {
                                if (current == generation) {
                                    stopped = true
                                    status(computer.id, "revoked")
                                }
                            } else lost(current)
                        }
                    }
                })
        }

        fun accept(data: JSONObject) {
            // A payload rejected by conversationNotification returns early and leaves progress
            // unchanged.
            progress = progress.deliver(conversationNotification(data, computer) ?: return, received)
        }

        fun lost(current: Int) {
            if (current != generation || stopped) return
            generation += 1
            socket = null
            status(computer.id, "disconnected")
            // The delay is 1000 ms shifted left by retry capped at 5: 1, 2, 4, 8 and 16 s, then 32
            // s clamped to 30 s for every later attempt. retry increments after the delay is
            // computed.
            val next = generation
            // Exponential backoff capped at 30 seconds.
            main.postDelayed({ if (!stopped && next == generation) open() }, (1_000L shl retry.coerceAtMost(5)).coerceAtMost(30_000).also { retry += 1 })
        }

        fun close() {
            // stopped blocks any reopen, and the generation bump turns already posted handlers
            // into no-ops.
            stopped = true
            generation += 1
            socket?.close(1000, "monitor stopped")
            socket = null
        }
    }
}

const val TASK_NOTIFICATION_ID = 2
/**
 * matches needs the whole string to be exactly 64 lowercase hex characters.
 */
private val eventId = Regex("[a-f0-9]{64}")

/**
 * Including the computer id keeps the tags distinct when two computers report the same event id.
 */
fun taskNotificationTag(event: ConversationNotification) = "task:${event.computerId}:${event.id}"

/**
 * optString returns an empty string for missing keys, so a missing id, kind or thread rejects the
 * event, while a missing title is accepted as empty.
 */
fun conversationNotification(data: JSONObject, computer: Computer): ConversationNotification? {
    val id = data.optString("id")
    val kind = data.optString("kind")
    val thread = data.optString("thread")
    val title = data.optString("title")
    if (
        !id.matches(eventId) ||
        kind !in listOf("complete", "approval") ||
        thread.isBlank() || thread.length > 128 ||
        title.length > 640
    ) return null
    return ConversationNotification(id, kind, thread, title, computer.id, computer.name)
}

/**
 * A null input parses as an empty array, and malformed JSON gives an empty list. Invalid ids are
 * dropped, and only the last 256 valid ones are kept.
 */
fun notificationIDs(saved: String?): List<String> = try {
    val array = JSONArray(saved ?: "[]")
    buildList {
        for (i in 0 until array.length()) {
            val id = array.optString(i)
            if (id.matches(eventId)) add(id)
        }
    }.takeLast(256)
} catch (e: Exception) {
    emptyList()
}

// Returns a callback that marks a received frame; expired runs once 30s pass without one while current holds.
fun watchConnection(main: Handler, current: () -> Boolean, expired: () -> Unit): () -> Unit {
    // Atomic because the returned callback runs on OkHttp's reader thread while the check runs on
    // the main Handler.
    val lastFrame = AtomicLong(SystemClock.elapsedRealtime())
    val check = object : Runnable {
        override fun run() {
            if (!current()) return
            // If the last frame came 18 s before a check, remaining is 12 s and the check reposts
            // itself for then. Once current turns false, the loop ends without calling expired.
            val remaining = 30_000L - (SystemClock.elapsedRealtime() - lastFrame.get())
            if (remaining <= 0) expired() else main.postDelayed(this, remaining)
        }
    }
    main.postDelayed(check, 30_000L)
    return { lastFrame.set(SystemClock.elapsedRealtime()) }
}

/**
 * Examples: {"cursor":"abc"} gives "abc", {"gap":true} clears it to an empty string, and {} keeps
 * previous. A cursor over 128 characters is ignored, and gap or previous decides the result.
 */
fun notificationResumeCursor(data: JSONObject, previous: String) = when {
    data.has("cursor") && data.optString("cursor").length <= 128 -> data.optString("cursor")
    data.optBoolean("gap") -> ""
    else -> previous
}
