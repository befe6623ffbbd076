/*
 * Holds the immutable state of the thread screen, from the project and session lists to the open
 * thread's turns, queue and pending tool requests. The computed flags combine that state to decide
 * which write actions are allowed. select must run first, because applySnapshot ignores any
 * snapshot whose id differs from the selected thread. resolved drops an answered request at once
 * and remembers its key, so that later snapshots cannot show that request again while the server
 * still lists it.
 */
package dev.selsalio

import org.json.JSONObject

data class ClaudeView(
  val available: Boolean = false,
  val toolsSupported: Boolean = false,
  val projects: List<JSONObject> = emptyList(),
  val queue: List<JSONObject> = emptyList(),
  val paused: Boolean = false,
  val sessions: List<JSONObject> = emptyList(),
  val thread: String? = null,
  val title: String = "",
  val turns: List<JSONObject> = emptyList(),
  val loading: Boolean = false,
  val loaded: Boolean = false,
  val error: String? = null,
  val catalogueError: String? = null,
  val search: String = "",
  val project: String = "",
  val archived: Boolean = false,
  val readOnly: String = "",
  val settings: JSONObject? = null,
  val settingsSupported: Boolean = false,
  val lastModel: String = "",
  val peerTarget: String = "",
  val desktopTarget: String = "",
  val synced: Boolean = false,
  val inbox: Set<String> = emptySet(),
  val releaseQueueSupported: Boolean = false,
  val canQueueAfterRelease: Boolean = false,
  val toolPermissions: Boolean = false,
  val subscription: String = "",
  val runtime: ClaudeRuntime? = null,
  val requests: List<ClaudeToolRequest> = emptyList(),
  val answered: Set<ClaudeRequestKey> = emptySet(),
  val supportsQuestions: Boolean = false,
  val questions: List<QuestionRequest> = emptyList(),
) {
  /**
   * The title is set only by applySnapshot, so a freshly selected thread stays not ready until its
   * first snapshot arrives.
   */
  val ready: Boolean get() = thread != null && title.isNotBlank() && !loading && error == null
  /**
   * Only the last turn counts; with no turns the status is null, so this is false.
   */
  val running: Boolean get() = turns.lastOrNull()?.optString("status") in listOf("running", "stopping")
  val desktopOwned: Boolean get() = peerTarget.isNotBlank() || desktopTarget.isNotBlank()
  val releaseQueueMode: Boolean get() = releaseQueueSupported && canQueueAfterRelease
  val canEnqueueAfterRelease: Boolean
    get() = releaseQueueMode && ready && synced && settings?.optBoolean("archived") != true
  /**
   * A null settings object counts as not archived, so a thread without preferences can still be
   * executable.
   */
  val executable: Boolean
    get() = ready && synced && readOnly.isBlank() && !desktopOwned && !releaseQueueMode &&
      settings?.optBoolean("archived") != true
  /**
   * An entry marked afterRelease can be cancelled even when the view is not executable, provided
   * the release queue is supported.
   */
  fun canCancelQueued(id: String): Boolean = ready && synced && queue.any {
    it.optString("id") == id && (executable ||
      (releaseQueueSupported && it.optBoolean("afterRelease")))
  }
  val canPauseQueue: Boolean
    get() = executable || (ready && synced && releaseQueueSupported &&
      queue.any { it.optBoolean("afterRelease") })
  /**
   * A blank target always gives false, and any desktop target blocks peer writes.
   */
  fun peerWritable(target: String): Boolean = !releaseQueueMode && ready && synced &&
    desktopTarget.isBlank() && target.isNotBlank() && peerTarget == target &&
    settings?.optBoolean("archived") != true
  fun nativeWritable(): Boolean = !releaseQueueMode && ready && synced && desktopTarget.isNotBlank() &&
    settings?.optBoolean("archived") != true

  /**
   * The ticket is stored as subscription, and loading stays true until a matching snapshot clears
   * it.
   */
  internal fun select(id: String, ticket: String = ""): ClaudeView {
    // Re-selecting the open thread keeps its content and only resets the live state.
    if (thread == id) {
      // Title, turns, queue and answered keys are kept, so the open thread does not flash empty
      // while it resyncs.
      return copy(
        loading = true,
        error = null,
        synced = false,
        canQueueAfterRelease = false,
        subscription = ticket,
        runtime = null,
        requests = emptyList(),
      )
    }
    return copy(
      queue = emptyList(),
      thread = id,
      title = "",
      turns = emptyList(),
      loading = true,
      error = null,
      paused = false,
      readOnly = "",
      settings = null,
      lastModel = "",
      peerTarget = "",
      desktopTarget = "",
      synced = false,
      inbox = emptySet(),
      canQueueAfterRelease = false,
      subscription = ticket,
      runtime = null,
      requests = emptyList(),
      answered = emptySet(),
      questions = emptyList(),
    )
  }

  /**
   * Once the server stops listing this key, applySnapshot drops it from answered.
   */
  internal fun resolved(key: ClaudeRequestKey): ClaudeView {
    return copy(
      answered = answered + key,
      requests = requests.filter { it.key != key },
    )
  }

  internal fun applySnapshot(snapshot: JSONObject, replace: Boolean): ClaudeView {
    // Stale snapshots for a previously selected thread are discarded here.
    if (thread == null || snapshot.optString("id") != thread) return this
    val next = objects(snapshot.optJSONArray("turns"))
    val turnList = if (replace || snapshot.optBoolean("replace")) next
    else (turns + next).associateBy { it.optLong("id") }.values.toList()
    // getLong below cannot fail, since optLong above already found a positive turn.
    val currentRuntime = snapshot.optJSONObject("runtime")?.takeIf { it.optLong("turn") > 0L }
    val runtime = currentRuntime?.let {
      ClaudeRuntime(
        it.getLong("turn"), it.optString("model"), it.optString("permissionMode"),
      )
    }
    // Items whose id, tool or description is not a JSON string are skipped.
    val requests = if (!toolPermissions) emptyList() else objects(snapshot.optJSONArray("permissionRequests")).mapNotNull { item ->
      val id = item.opt("id") as? String ?: return@mapNotNull null
      val tool = item.opt("tool") as? String ?: return@mapNotNull null
      val description = item.opt("description") as? String ?: return@mapNotNull null
      val turn = item.optLong("turn")
      // Requests with blank fields or for another turn than the running one are dropped.
      if (id.isBlank() || tool.isBlank() || turn <= 0L ||
        (runtime != null && turn != runtime.turn)) return@mapNotNull null
      ClaudeToolRequest(
        ClaudeRequestKey(turn, id), tool, description, item.opt("canAllow") == true && description.isNotBlank(),
      )
    }
    val pendingKeys = requests.map(ClaudeToolRequest::key).toSet()
    // Only answers for requests that are still pending are remembered.
    val answered = answered intersect pendingKeys
    return copy(
      queue = objects(snapshot.optJSONArray("queue")), paused = snapshot.optBoolean("queuePaused"),
      title = snapshot.optString("title"), turns = turnList.takeLast(12), loading = false, error = null,
      synced = synced || replace,
      inbox = inbox - peerHistoryIds(next),
      canQueueAfterRelease = snapshot.opt("canQueueAfterRelease") == true,
      readOnly = snapshot.optString("readOnly"), runtime = runtime, requests = requests.filter { it.key !in answered },
      answered = answered,
      lastModel = if (snapshot.has("lastModel") || replace) snapshot.optString("lastModel") else lastModel,
      peerTarget = snapshot.optString("peerTarget"), desktopTarget = snapshot.optString("desktopTarget"),
      settings = snapshot.optJSONObject("preferences"),
      questions = if (supportsQuestions) questionRequests(snapshot) else emptyList(),
    )
  }
}
