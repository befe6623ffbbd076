/*
 * Keeps offline copies of session lists and open chats on disk, one sealed JSON file per reading
 * scope, backed by the shared ReadingMemory. save takes the scope's records from memory and strips
 * live-only fields. It then seals the text through SecureStore, writes it atomically and prunes
 * older files. load reads, unseals and imports a file into the same memory, then calls complete.
 * Because load, save and clear all queue on the single io thread, their file work runs in the
 * order they were called.
 */
package dev.selsalio

import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Sealed on-disk reading cache; all file access runs on one background thread and writes go through AtomicFile.
class ReadingCache(private val folder: File, private val secure: SecureStore) {
  val memory = ReadingMemory()
  private val io: ExecutorService = Executors.newSingleThreadExecutor { task -> Thread(task, "selsalio-reading-cache").apply { isDaemon = true } }
  /**
   * The scope is forgotten at once and again on the io thread, so entries that a load queued
   * earlier imports are also dropped; a failed delete is ignored.
   */
  fun clear(computer: Computer) { val scope = readingScope(computer); memory.forget(scope); io.execute { memory.forget(scope); runCatching { File(folder, "$scope.json").delete() } } }
  fun load(state: ViewState, complete: () -> Unit) {
    val scope = state.current?.let(::readingScope) ?: return
    io.execute {
      runCatching {
        val file = File(folder, "$scope.json")
        // Empty files and files over 6,000,000 bytes are skipped; any read, unseal or parse error
        // is swallowed by runCatching.
        if (file.length() in 1..6_000_000) memory.`import`(scope, JSONObject(secure.unseal(scope, file.readText())), state)
      }
      // complete runs on the io thread whether or not the import worked, but it is never called
      // when state has no current computer.
      complete()
    }
  }
  fun save(state: ViewState) {
    val scope = state.current?.let(::readingScope) ?: return
    io.execute { runCatching {
      val (list, chatRecords) = memory.records(scope)
      // Sessions pass through offlineSessions so their live, status, unread and readToken fields
      // are reset, and each chat payload also carries its thread id.
      val payload = JSONObject().put("schema", 1).put("scope", scope).put("at", System.currentTimeMillis()).put("sessions", JSONArray(offlineSessions(list?.sessions ?: listOf()))).put("projects", JSONArray(list?.projects ?: listOf<JSONObject>())).put("archived", list?.archived ?: false).put("project", list?.project ?: "").put("search", list?.sessionSearch ?: "").put("chats", JSONArray(chatRecords.map { readingPayload(it).put("thread", it.thread) }))
      val text = payload.toString()
      // A payload over 4,000,000 bytes is not written at all, so any earlier file for this scope
      // stays as it was.
      if (text.toByteArray().size <= 4_000_000) {
      folder.mkdirs()
      val target = File(folder, "$scope.json")
      val atomic = AtomicFile(target)
      val output = atomic.startWrite()
      // failWrite discards the partial write so the previous file survives; the rethrown error is
      // then swallowed by the runCatching above.
      try { output.write(secure.seal(scope, text).toByteArray()); atomic.finishWrite(output) } catch (error: Exception) { atomic.failWrite(output); throw error }
      // The running total also counts files that were deleted, so once it passes the limit every
      // older file goes too. For example, with newest-first sizes of 6, 5, 4 and 3 MB, the totals
      // are 6, 11, 15 and 18 MB, so only the 3 MB file is deleted.
      var total = 0L
      // Keep at most the four newest cache files in this folder, and no more than 16 MB in total.
      folder.listFiles()
        ?.filter { it.name.matches(Regex("[a-f0-9]{64}\\.json")) && it.canonicalFile.parentFile == folder.canonicalFile }
        ?.sortedByDescending { it.lastModified() }
        ?.forEachIndexed { index, file -> total += file.length(); if (index >= 4 || total > 16_000_000) file.delete() }
      }
    } }
  }
}

// Hex SHA-256 of the computer's id, origin and token; used as the cache key and file name.
fun readingScope(computer: Computer): String = MessageDigest.getInstance("SHA-256").digest("${computer.id}\u0000${computer.origin}\u0000${computer.token}".toByteArray()).joinToString("") { "%02x".format(it) }
/**
 * Works on a copy made by re-parsing the text, so the caller's snapshot is left unchanged.
 */
fun offlineSnapshot(snapshot: JSONObject?): JSONObject? = snapshot?.let { JSONObject(it.toString()).apply { remove("requests"); remove("questionRequests"); remove("hasUnreadTurn"); remove("readToken"); put("threadRuntimeStatus", JSONObject().put("type", "unknown")) } }
fun offlineSessions(rows: List<JSONObject>): List<JSONObject> = rows.map { JSONObject(it.toString()).put("live", false).put("status", "unknown").put("unread", JSONObject.NULL).also { row -> row.remove("readToken") } }
/**
 * Of the catalog, only its models array is kept.
 */
fun readingPayload(state: ViewState): JSONObject = JSONObject().put("snapshot", offlineSnapshot(state.snapshot)).put("historyPage", state.historyPage).put("historyIndex", state.historyIndex).put("archived", state.threadArchived).put("title", state.threadTitle).put("catalog", state.catalog?.let { JSONObject().put("models", it.optJSONArray("models")) })
/**
 * An existing non-blank title is kept, and the result is marked cached with error and loading
 * cleared; a null payload returns state unchanged.
 */
fun restoreReading(state: ViewState, payload: JSONObject?): ViewState = payload?.let { state.copy(snapshot = offlineSnapshot(it.optJSONObject("snapshot")), historyPage = it.optJSONObject("historyPage"), historyIndex = it.optJSONObject("historyIndex"), threadArchived = it.optBoolean("archived"), catalog = it.optJSONObject("catalog"), threadTitle = state.threadTitle.ifBlank { it.optString("title") }, cached = true, error = "", historyLoading = false) } ?: state
