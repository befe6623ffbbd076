/*
 * Holds recent session lists for up to four scopes and chat states for up to twelve scope:thread
 * keys, in insertion-ordered maps. Re-inserting a key moves it to the end, and trimming drops the
 * first, oldest key. Live states enter through remember and rememberSessions, and get lays stored
 * data over a state. ReadingCache uses records and forget from its io thread and fills memory from
 * disk through import. Every method is synchronized because of that second thread.
 */
package dev.selsalio

import org.json.JSONObject

// In-memory offline copies of session lists and open chats, keyed by reading scope.
class ReadingMemory {
  private val chats = LinkedHashMap<String, ViewState>(); private val lists = LinkedHashMap<String, ViewState>()
  /**
   * Only this unfiltered view (not archived, no project, no search) is stored or restored as a
   * session list.
   */
  private fun ViewState.allChats() = !archived && project.isBlank() && sessionSearch.isBlank()

  /**
   * Removing before putting moves the scope to the end, so it becomes the last to be evicted.
   */
  @Synchronized fun rememberSessions(state: ViewState) { val scope = state.current?.let(::readingScope) ?: return; if (state.connected && state.allChats()) { lists.remove(scope); lists[scope] = state; while (lists.size > 4) lists.remove(lists.keys.first()) } }

  /**
   * States already marked cached are not stored again. The trim runs even when nothing was added.
   */
  @Synchronized fun remember(state: ViewState) { val scope = state.current?.let(::readingScope) ?: return; if (state.thread != null && state.snapshot != null && !state.cached) { val key = "$scope:${state.thread}"; chats.remove(key); chats[key] = state }; while (chats.size > 12) chats.remove(chats.keys.first()) }

  @Synchronized fun get(state: ViewState): ViewState {
    val scope = state.current?.let(::readingScope) ?: return state
    // A stored chat goes through readingPayload and restoreReading, so the caller gets a stripped
    // copy marked cached.
    val list = lists[scope]; val restored = chats["$scope:${state.thread}"]?.let { restoreReading(state, readingPayload(it)) } ?: state
    // Stored sessions are used only for the unfiltered view while offline or before any sessions
    // have arrived.
    return if (list != null && state.allChats() && (!state.connected || state.sessions.isEmpty())) restored.copy(sessions = offlineSessions(list.sessions), projects = list.projects) else restored
  }
  @Synchronized fun forget(scope: String) { lists.remove(scope); chats.keys.filter { it.startsWith("$scope:") }.forEach(chats::remove) }
  @Synchronized fun records(scope: String) = lists[scope] to chats.filterKeys { it.startsWith("$scope:") }.values.toList()
  // Loads a saved payload for this scope if it is schema 1 and less than a week old; entries already in memory win.
  @Synchronized fun `import`(scope: String, value: JSONObject, current: ViewState) {
    // A timestamp later than now fails the range check too, as does a payload saved for another
    // scope.
    if (value.optInt("schema") != 1 || value.optString("scope") != scope || System.currentTimeMillis() - value.optLong("at") !in 0..604_800_000) return
    val list = current.copy(sessions = offlineSessions(objects(value.optJSONArray("sessions"))), projects = objects(value.optJSONArray("projects")), archived = value.optBoolean("archived"), project = value.optString("project"), sessionSearch = value.optString("search"))
    if (list.allChats() && scope !in lists) lists[scope] = list
    objects(value.optJSONArray("chats")).takeLast(12).forEach { json ->
      val thread = json.optString("thread")
      // Blank thread ids and ids over 128 characters are skipped.
      if (thread.isNotBlank() && thread.length <= 128 && "$scope:$thread" !in chats) chats["$scope:$thread"] = restoreReading(list.copy(threadTitle = "", thread = thread), json).copy(cached = false)
    }
    // Imported entries sit at the end, so this trim evicts older entries that were already in
    // memory first.
    while (chats.size > 12) chats.remove(chats.keys.first())
    while (lists.size > 4) lists.remove(lists.keys.first())
  }
}
