@file:JvmName("ReadingCacheKt")

package dev.selsalio

import org.json.JSONObject
import java.security.MessageDigest

// Hex SHA-256 of the computer's id, origin and token; used as the cache key and file name.
fun readingScope(computer: Computer): String = MessageDigest.getInstance("SHA-256").digest("${computer.id}\u0000${computer.origin}\u0000${computer.token}".toByteArray()).joinToString("") { "%02x".format(it) }
/**
 * The toString round trip copies the object, so the caller's copy is untouched; pending requests,
 * the unread flag and the read token are dropped.
 */
fun offlineSnapshot(snapshot: JSONObject?): JSONObject? = snapshot?.let { JSONObject(it.toString()).apply { remove("requests"); remove("questionRequests"); remove("hasUnreadTurn"); remove("readToken"); put("threadRuntimeStatus", JSONObject().put("type", "unknown")) } }
/**
 * Each row is copied and marked not live, with status unknown, unread null and no read token.
 */
fun offlineSessions(rows: List<JSONObject>): List<JSONObject> = rows.map { JSONObject(it.toString()).put("live", false).put("status", "unknown").put("unread", JSONObject.NULL).also { row -> row.remove("readToken") } }
fun readingPayload(state: ViewState): JSONObject = JSONObject().put("snapshot", offlineSnapshot(state.snapshot)).put("historyPage", state.historyPage).put("historyIndex", state.historyIndex).put("archived", state.threadArchived).put("title", state.threadTitle).put("catalog", state.catalog?.let { JSONObject().put("models", it.optJSONArray("models")) })
/**
 * A null payload returns the state unchanged; an existing non-blank title wins over the saved one.
 */
fun restoreReading(state: ViewState, payload: JSONObject?): ViewState = payload?.let { state.copy(snapshot = offlineSnapshot(it.optJSONObject("snapshot")), historyPage = it.optJSONObject("historyPage"), historyIndex = it.optJSONObject("historyIndex"), threadArchived = it.optBoolean("archived"), catalog = it.optJSONObject("catalog"), threadTitle = state.threadTitle.ifBlank { it.optString("title") }, cached = true, error = "", historyLoading = false) } ?: state
