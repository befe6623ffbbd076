/*
 * Turns JSON payloads from the Codex gateway into app state. It validates a server origin and
 * parses conversation snapshots into Message lists, checking MessageCache first. It also applies
 * subscription replies and sync events to ViewState. Events are filtered by thread, stream ID and
 * sequence before they change state, and raw error reasons are mapped to display messages through
 * codexStateIssue. Read-receipt eligibility and receipt settlement are then decided from the
 * resulting ViewState and the receipt objects.
 */
package dev.selsalio

import java.net.URI
import java.net.URISyntaxException
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reasons found in this set are passed through unchanged by codexStateIssue; any other reason text
 * from the service is dropped unless it is one of the two desktop disconnect reasons.
 */
private val codexConnectionIssues = setOf(
    "无法连接本机 Codex 执行服务，请检查网关连接。",
    "Codex 执行服务报告此会话只读，仍可查看历史。",
    "另一个 Codex 实例持有此会话的写入权，释放后可重新订阅。",
    "Codex 执行服务未能加载此会话，请重新订阅。",
    "本机 Codex 返回的单条消息超过 64 MiB 实时上限，请从会话历史查看。",
    "已连接本机 Codex 执行服务，正在加载此会话。",
    "官方会话状态校验超时，正在重新同步",
    "无法连接本机 Codex 后端，请核对服务状态和认证配置",
    "此会话尚未在共享 Codex 后端加载或当前为只读",
    "此 Codex 会话为只读",
)

/**
 * Returns a trimmed reason that is in codexConnectionIssues as is, and maps the two desktop
 * disconnect reasons to a resync message. Any other value, including null and non-strings, yields
 * null.
 */
private fun codexStateIssue(value: Any?): String? {
    val reason = (value as? String)?.trim().orEmpty()
    return when {
        reason in codexConnectionIssues -> reason
        reason == "desktop disconnected" ||
            reason == "desktop connection reset; waiting for a fresh owner snapshot" ->
            "Codex 会话连接已断开，正在重新同步。"
        else -> null
    }
}

@Throws(URISyntaxException::class)
fun normalizeOrigin(value: String): String {
    val uri = URI(value.trim())
    require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && (uri.path.isNullOrEmpty() || uri.path == "/")) { "Use an HTTPS root address without credentials or a path" }
    return uri.toString().removeSuffix("/")
}

// Collects the object entries of an array, skipping anything that is not a JSON object.
fun objects(array: JSONArray?): List<JSONObject> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
@JvmName("objectsOf") fun JSONArray?.objects(): List<JSONObject> = objects(this)
internal fun JSONObject.jsonCopy(): JSONObject = jsonCopy(this)
@JvmName("messagesOf") fun JSONObject.conversationMessages(): List<Message> = conversationMessages(this)
/**
 * MessageCache is consulted before parsing and filled with the parsed list afterwards.
 */
fun conversationMessages(snapshot: JSONObject): List<Message> = MessageCache.get(snapshot) ?: parseConversation(snapshot).also { MessageCache.put(snapshot, it) }

private fun parseConversation(snapshot: JSONObject): List<Message> {
    // A flat "turns" array takes precedence over the keyed history form.
    val legacy = objects(snapshot.optJSONArray("turns"))
    // Without a flat turn list, turns are resolved from the keyed history islands.
    val turns = legacy.ifEmpty {
        val history = snapshot.optJSONObject("turnHistory")?.optJSONObject("history") ?: return@ifEmpty emptyList()
        val entities = history.optJSONObject("entitiesByKey") ?: return@ifEmpty emptyList()
        // Each island entry's "value" is a key into entitiesByKey. Entries whose key has no object
        // are dropped, and island order is kept.
        objects(history.optJSONArray("islands")).flatMap { objects(it.optJSONArray("entries")) }.mapNotNull { entities.optJSONObject(it.optString("value")) }
    }
    return turns.flatMapIndexed { turnIndex, turn ->
        val itemSource = turn.opt("items")
        // Items may be a plain array or the same keyed-island structure used for turns.
        val items = when (itemSource) {
            is JSONArray -> objects(itemSource)
            is JSONObject -> itemSource.optJSONObject("entitiesByKey").let { entities ->
                objects(itemSource.optJSONArray("islands")).flatMap { objects(it.optJSONArray("entries")) }.mapNotNull { entities?.optJSONObject(it.optString("value")) }
            }
            else -> emptyList()
        }
        items.mapIndexedNotNull { itemIndex, item ->
            var text = item.optString("text").ifBlank { when (val content = item.opt("content")) {
                is String -> content
                is JSONArray -> objects(content).mapNotNull { it.optString("text").takeIf(String::isNotBlank) }.joinToString("\n")
                else -> item.optString("aggregatedOutput").ifBlank { item.optString("command") }
            } }
            // For reasoning items, a non-blank summary replaces the text. Summary parts may be
            // plain strings or objects with a text field.
            if (item.optString("type") == "reasoning") text = when (val summary = item.opt("summary")) {
                is String -> summary
                is JSONArray -> (0 until summary.length()).mapNotNull { index -> when (val part = summary.opt(index)) { is String -> part; is JSONObject -> part.optString("text").takeIf(String::isNotBlank); else -> null } }.joinToString("\n")
                else -> ""
            }.ifBlank { text }
            // Applies the output or command fallback again when a reasoning item ends up with no
            // text.
            if (text.isBlank()) text = item.optString("aggregatedOutput").ifBlank { item.optString("command") }
            // Falls back to "id" and then to the position, so a third turn with neither gets
            // "turn-2".
            val turnId = turn.optString("turnId").ifBlank { turn.optString("id").ifBlank { "turn-$turnIndex" } }
            // A null or blank id becomes "type:index", for example "reasoning:3" for the fourth
            // item of type reasoning.
            val itemId = if (item.isNull("id")) "${item.optString("type")}:$itemIndex" else item.optString("id").ifBlank { "${item.optString("type")}:$itemIndex" }
            // Only attachments whose id is exactly 64 lowercase hex characters are kept.
            val images = objects(item.optJSONArray("images")).mapNotNull { image ->
                val id = image.optString("id")
                if (Regex("[a-f0-9]{64}").matches(id)) MessageImage(id, image.optString("name")) else null
            }
            val files = objects(item.optJSONArray("files")).mapNotNull { file ->
                val id = file.optString("id")
                if (Regex("[a-f0-9]{64}").matches(id)) MessageFile(id, file.optString("name"), file.optString("kind")) else null
            }
            // Items with no text, images or files are dropped unless they are deferred, so
            // deferred placeholders still appear.
            if (text.isBlank() && !item.optBoolean("deferred") && images.isEmpty() && files.isEmpty()) return@mapIndexedNotNull null
            // The ID joins turn and item IDs. userMessage is shown as "You", agent and
            // image-generation items as "Codex", and any other type keeps its raw type as the
            // author.
            Message("$turnId:$itemId", when (val type = item.optString("type")) { "userMessage" -> "You"; "agentMessage", "imageGenerationCall", "imageGeneration" -> "Codex"; else -> type }, text, item.optBoolean("truncated"), turnId, item.optString("command"), item.optString("status"), item.optBoolean("deferred"), item.optString("bodyRevision"), images, files)
        }
    }
}

/**
 * Replies for a disconnected state, another thread or a stale stream are ignored. An error marks
 * the desktop as disconnected and the view as cached when a snapshot already exists. Otherwise the
 * session title is set from data.title, or empty when absent.
 */
fun codexSubscriptionReply(state: ViewState, thread: String, stream: String, event: JSONObject): ViewState {
    if (!state.connected || state.thread != thread || state.chatStreamID != stream) return state
    if (event.optString("type") == "error") {
        val reason = codexStateIssue(event.opt("error"))
            ?: "Codex 执行服务未能加载此会话，请重新订阅。"
        return state.copy(
            chatConnectionIssue = reason,
            cached = state.snapshot != null,
            desktopConnected = false
        )
    }
    val data = event.optJSONObject("data")
    return state.withSessionTitle(thread, data?.optString("title").orEmpty())
}

fun synchronizedChatState(current: ViewState, data: JSONObject): ViewState {
    // Events for other threads are ignored. A non-empty stream ID must match the current stream,
    // and a sequence older than the current one is dropped; with current sequence 5, event 4 is
    // ignored and event 5 is applied. A missing sequence (-1) skips the check.
    if (data.optString("id") != current.thread) return current
    val stream = data.optString("streamID")
    if (stream.isNotEmpty() && stream != current.chatStreamID) return current
    val eventSequence = data.optLong("sequence", -1L)
    if (eventSequence >= 0 && eventSequence < current.sequence) return current
    val snapshot = data.optJSONObject("snapshot")
    // The desktop only counts as connected when the event says so and also carries a snapshot.
    val connected = data.optBoolean("connected") && snapshot != null
    // An issue is only reported on a drop from connected with an explicit stream; in every other
    // case the issue is cleared.
    val issue = if (!connected && current.connected && stream.isNotEmpty()) codexStateIssue(data.opt("error")) else null
    // readToken changes only together with snapshot, so the token stays paired with the snapshot
    // it came with. Taking max keeps a -1 sequence from lowering the stored one.
    return current.copy(
        readToken = if (snapshot != null) data.optString("readToken") else current.readToken,
        snapshot = snapshot ?: current.snapshot,
        threadArchived = data.optBoolean("archived", current.threadArchived),
        lastNativeSyncAt = data.optLong("nativeSyncedAtMs").takeIf { it > 0 } ?: current.lastNativeSyncAt,
        desktopConnected = connected,
        chatConnectionIssue = issue,
        sequence = max(eventSequence, current.sequence)
    )
}

fun readReceiptEligible(state: ViewState, foreground: Boolean, latestReplyVisible: Boolean): Boolean {
    // Every gate must pass: foreground, live (not cached) state, latest reply visible, shared read
    // sync, both connections, and a selected thread.
    if (!foreground || state.cached || !latestReplyVisible || !state.sharedReadSync || !state.connected || !state.desktopConnected || state.thread == null) return false
    val historyPage = state.historyPage
    // A loaded history page blocks receipts unless it explicitly reports hasMore false; a missing
    // hasMore counts as more.
    if (historyPage != null && historyPage.opt("hasMore") != false) return false
    if (!Regex("[a-f0-9]{64}").matches(state.readToken)) return false
    val snapshot = state.snapshot
    // readSyncAvailable defaults to true when absent.
    return snapshot?.optBoolean("hasUnreadTurn") == true &&
        snapshot.optBoolean("readSyncAvailable", true)
}

/**
 * Sync errors surface only while connected; a missing or blank error yields null.
 */
fun sessionSyncIssue(sync: JSONObject?, connected: Boolean): String? =
    if (!connected) null else sync?.optString("error")?.trim()?.takeIf(String::isNotBlank)

/**
 * A null pending never settles. Otherwise the receipt id must match and its status must be one of
 * the four listed outcomes.
 */
fun settlesPending(pending: String?, receipt: JSONObject) =
    pending != null && pending == receipt.optString("id") &&
        receipt.optString("status") in setOf("confirmed", "acknowledged", "not_sent", "rejected")
