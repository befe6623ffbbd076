/*
 * Keeps one WebSocket to the gateway of the selected computer and publishes everything the UI
 * shows as a single ViewState flow. Requests go out as JSON frames carrying an id. Their reply
 * handlers wait in calls until receive routes the matching result or error back, or until a
 * disconnect fails them all. Writes go through operate, which stores each one as a persisted
 * pending operation until settle decides from its receipt whether it leaves. A generation counter,
 * bumped by connect, disconnect and lost, makes callbacks and timers from an older socket do
 * nothing. Drafts, attachments, reading caches and task notifications are kept per computer and
 * thread alongside.
 */
package dev.selsalio

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * The connection to the SelsaLio gateway on the selected computer, and the app's ViewState.
 * Every member runs on the main thread unless it says otherwise; the socket listener posts there.
 */
class BridgeClient(private val context: Context) {
  /**
   * Persists the saved computers, the "current" id and the pending operations; init reads them
   * back.
   */
  private val store = SecureStore(context)
  /**
   * One client serves the socket, login, logout, uploads and notification connections, so all of
   * them share these 20 s connect and 30 s read timeouts.
   */
  val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
  val main = Handler(Looper.getMainLooper())
  val mutable = MutableStateFlow(ViewState())
  val state: StateFlow<ViewState> = mutable.asStateFlow()
  /**
   * Callbacks capture this value and compare it later. Once it has moved on, replies, timeouts and
   * reconnect timers from an earlier socket are ignored.
   */
  var generation = 0
  /**
   * True while the user wants a connection. lost schedules a reconnect only while it is set, and
   * disconnect clears it first.
   */
  var wanted = false
  /**
   * Incremented by each connect, so a slow cache restore started by an earlier connect is not
   * applied.
   */
  var cacheRestoreTicket = 0
  /**
   * The pending debounced save, kept so scheduleSave can cancel it before posting a new one.
   */
  var saveReading: Runnable? = null
  /**
   * Compose state, so the login screen sees it directly. login refuses to start while it is true.
   */
  var loginBusy by mutableStateOf(false)
  /** Reply handlers of requests still waiting, keyed by request id. */
  val calls = mutableMapOf<String, (JSONObject) -> Unit>()
  /**
   * Full item bodies keyed "scope:thread:item:bodyRevision". subscribe clears it entirely;
   * forgetMedia drops one scope's entries.
   */
  val bodyCache = LinkedHashMap<String, Message>()
  val reading = ReadingCache(File(context.filesDir, "reading"), store)
  internal val media = MediaCache(File(context.cacheDir, "media"), MediaSealer(store), MediaUnsealer(store))

  /**
   * Daemon threads for blocking HTTP, uploads and media clearing. Their results are posted back to
   * main before they touch state.
   */
  private val io = Executors.newCachedThreadPool { task -> Thread(task, "selsalio-bridge").apply { isDaemon = true } }
  private var socket: WebSocket? = null
  /**
   * Replaced on each connect and reset on each chat subscription or leave.
   */
  private var stream = SnapshotStream()
  /**
   * Number of reconnect attempts since the last hello; it sets the backoff delay in lost.
   */
  private var retry = 0
  /**
   * Whether the claude view is showing. It picks which thread uploads attach to and whether hello
   * refreshes the claude session list.
   */
  private var claudeShown = false
  /**
   * The last read token sent by markRead, so the same token is not sent twice. A failed reply
   * clears it so the next call sends again.
   */
  private var lastReadToken = ""
  private var notifications: NotificationConnections? = null
  /** Pending operations of every computer, by operation id; ViewState shows the current computer's. */
  private val operations = LinkedHashMap<String, JSONObject>()
  /**
   * Unsent composer text keyed "codex:computerId:thread" or "claude:computerId:thread".
   */
  private val drafts = mutableMapOf<String, String>()
  /**
   * attachments belong to the draft named by attachmentKey. attachmentDraft hands them out only
   * while that key matches the current upload key.
   */
  private var attachmentKey = ""
  private var attachments = emptyList<JSONObject>()
  /**
   * The running upload's ticket, kept so cancelUpload can cancel it. The upload clears it only if
   * it is still its own.
   */
  private var uploadTicket: AttachmentUploadTicket? = null
  /** Remembered output rates of finished turns, per reading scope; turns asked and not to be asked again. */
  private val turnRates = TurnRateCache(store::get) { key, value -> runCatching { store.put(key, value) } }
  /**
   * In-memory keys "scope:thread:turn". A key stays here after asking unless the failure was
   * retryable.
   */
  private val turnRatesAsked = mutableSetOf<String>()

  init {
    // Seconds since the epoch, compared with each computer's expires so expired logins are dropped
    // at start.
    val now = System.currentTimeMillis() / 1000
    // A missing or unparsable list gives no computers. A single malformed entry is skipped without
    // losing the others.
    val computers = runCatching { objects(JSONArray(store.get("computers") ?: "[]")) }.getOrDefault(emptyList()).mapNotNull {
      runCatching { Computer(it.getString("id"), it.getString("name"), it.getString("origin"), it.getString("token"), true, it.getLong("expires")) }.getOrNull()
    }.filter { it.expires > now }
    // The last selected computer. If it is missing or expired, the first remaining one is used.
    val last = runCatching { store.get("current") }.getOrNull()
    // Both stored keys are merged through pendingOperations. A read failure leaves the map empty
    // rather than stopping construction.
    runCatching { operations.putAll(pendingOperations(store.get("pendingOperations"), store.get("pendingOperation"))) }
    mutable.value = ViewState(computers = computers, current = computers.firstOrNull { it.id == last } ?: computers.firstOrNull())
    // A second assignment, because operationsFor needs the current computer that the first one
    // chose.
    mutable.value = mutable.value.copy(pendingOperations = operationsFor(mutable.value.current))
  }

  /** Applies a copy-transform of the state on the main thread. */
  fun update(transform: (ViewState) -> ViewState) {
    // On the main thread the transform applies at once, so the caller can read the result on the
    // next line. From other threads it is posted, so a later read there may still see the old
    // value.
    if (Looper.myLooper() == Looper.getMainLooper()) mutable.value = transform(mutable.value)
    else main.post { mutable.value = transform(mutable.value) }
  }

  fun clearError() = update { it.copy(error = null) }

  fun reportError(text: String) = update { it.copy(error = text) }

  // ---- connection ----

  fun connect(computer: Computer) {
    // The old socket is closed and its waiting calls failed before generation moves on. Events
    // that still carry the old number are then ignored.
    closeSocket()
    generation += 1
    val gen = generation
    wanted = true
    cacheRestoreTicket += 1
    val ticket = cacheRestoreTicket
    runCatching { store.put("current", computer.id) }
    update {
      // The open thread and the claude view are kept only when reconnecting to the same computer;
      // switching computers starts them empty.
      val thread = if (it.current?.id == computer.id) it.thread else null
      computerConnectionState(it, computer, thread, it.pending, it.skills).copy(
        status = "Connecting", connected = false, desktopConnected = false, pendingOperations = operationsFor(computer),
        claude = if (it.current?.id == computer.id) it.claude else ClaudeView(),
      )
    }
    // The cached reading is applied only if no newer connect started meanwhile and the live
    // connection has not already set connected, so it never overwrites fresh data.
    reading.load(mutable.value) { main.post { if (ticket == cacheRestoreTicket) update { if (it.connected) it else reading.memory.get(it) } } }
    stream = SnapshotStream()
    // The guard lets the watchdog stop once generation changes. On timeout it cancels the socket
    // and reports loss for this generation.
    val frame = watchConnection(main, { gen == generation }, { socket?.cancel(); lost(gen, "Connection timed out") })
    val listener = BridgeSocketListener(gen, this, frame, stream, AtomicBoolean(false), AtomicReference(null), computer)
    // An https origin becomes wss; any other scheme is left as it is. The token travels as a
    // Bearer header, next to an Origin header equal to the origin.
    socket = client.newWebSocket(Request.Builder().url(computer.origin.replaceFirst("https://", "wss://") + "/api/v1/ws")
      .header("Origin", computer.origin).header("Authorization", "Bearer ${computer.token}").build(), listener)
  }

  fun disconnect() {
    // Cleared before anything else, so no reconnect is scheduled for this drop.
    wanted = false
    generation += 1
    closeSocket()
    update { reading.memory.get(it.copy(connected = false, desktopConnected = false, reconnecting = false, status = "Disconnected", chatStreamID = "")) }
  }

  fun lost(gen: Int, status: String) {
    // A failure from a socket already replaced or closed must not tear down the newer connection.
    if (gen != generation) return
    generation += 1
    // The socket is cleared before failCalls, so a handler that tries to send during failure gets
    // false instead of using a dead socket.
    socket = null
    failCalls()
    // reconnecting shows whether a retry will follow; chatStreamID is cleared because the stream
    // died with the socket.
    update { reading.memory.get(it.copy(connected = false, desktopConnected = false, reconnecting = wanted, status = status, chatStreamID = "")) }
    val computer = mutable.value.current ?: return
    if (!wanted) return
    // The retry is captured so it runs only if nothing reconnected or disconnected in between and
    // the same computer is still selected. The delay uses retry before it is incremented: 0 gives
    // 1 s, 3 gives 8 s, and from 5 on 32 s is capped to 30 s.
    val next = generation
    // Backoff of 1, 2, 4 ... seconds, capped at 30.
    main.postDelayed({ if (wanted && next == generation && mutable.value.current == computer) connect(computer) }, (1_000L shl retry.coerceAtMost(5)).coerceAtMost(30_000).also { retry += 1 })
  }

  private fun closeSocket() {
    // 1000 is the WebSocket normal-closure code.
    socket?.close(1000, "bye")
    socket = null
    failCalls()
  }

  /** Every waiting request is answered with a local error, so suspended readers resume and operations become unknown. */
  private fun failCalls() {
    // The handlers are copied and the map cleared before any runs, so a handler that sends a new
    // request keeps it registered. The "lost" flag makes settle mark operations unknown rather
    // than rejected.
    val waiting = calls.values.toList()
    calls.clear()
    waiting.forEach { it(JSONObject().put("type", "error").put("error", "连接已断开").put("lost", true)) }
  }

  private fun send(method: String, params: JSONObject, id: String = UUID.randomUUID().toString(), reply: ((JSONObject) -> Unit)? = null): Boolean {
    // There is no send before hello has set connected, even when a socket exists.
    val open = socket ?: return false
    if (!mutable.value.connected) return false
    // The handler is registered before the frame leaves, so even an immediate reply finds it.
    if (reply != null) calls[id] = reply
    if (open.send(JSONObject().put("id", id).put("method", method).put("params", params).toString())) return true
    // If OkHttp will not queue the frame, the handler is removed and never called; the caller
    // handles the false.
    calls.remove(id)
    return false
  }

  /** One request whose reply event (result or error) is returned; a failure to send gives an error event. */
  private suspend fun call(method: String, params: JSONObject): JSONObject {
    // The id is made here so the cancellation handler and the reply handler refer to the same
    // calls entry.
    val id = UUID.randomUUID().toString()
    return suspendCancellableCoroutine { continuation ->
      continuation.invokeOnCancellation(CallFailureHandler(this, id))
      // When nothing can be sent, the coroutine resumes with an error event instead of throwing,
      // so callers only inspect "type".
      if (!send(method, params, id, CallReplyHandler(continuation))) continuation.resume(JSONObject().put("type", "error").put("error", "网关未连接"))
    }
  }

  fun receive(event: JSONObject) {
    // A missing data object becomes empty, so the handlers can use opt* getters without null
    // checks.
    val data = event.optJSONObject("data") ?: JSONObject()
    // Results and errors go to the handler with the same id and are dropped if none waits.
    // Operation receipts reach settle with check set, so their status is taken as sent. Unknown
    // types are ignored.
    when (event.optString("type")) {
      "hello" -> hello(data)
      "result", "error" -> calls.remove(event.optString("id"))?.invoke(event)
      "chat.state" -> chatState(data)
      "sessions.changed" -> requestSessions()
      "claude.state" -> update { it.copy(claude = it.claude.applySnapshot(data, false)) }
      "claude.sessions.changed" -> refreshClaude()
      "operation" -> settle(data.optString("id"), JSONObject().put("type", "result").put("data", data), true)
      "notice" -> data.optString("message").takeIf(String::isNotBlank)?.let(::reportError)
    }
  }

  private fun hello(data: JSONObject) {
    // A missing capabilities array gives an empty set, which turns every feature flag below off.
    val features = (0 until (data.optJSONArray("capabilities")?.length() ?: 0)).map { data.getJSONArray("capabilities").optString(it) }.toSet()
    // A completed handshake resets the backoff to 1 s.
    retry = 0
    update {
      it.copy(
        connected = true, reconnecting = false, status = "Connected", error = null,
        steerTurnSupported = "chat.steer" in features, queuedSteerSupported = "chat.queue.steer" in features,
        projectCreateSupported = "projects.create" in features, workspaceOpenSupported = "workspace.open" in features,
        codexQuestions = "chat.questions" in features, accountUsageSupported = "account.usage" in features,
        turnOutputSupported = "chat.turnOutput" in features, createTitleSupported = "sessions.create.title" in features,
        sharedReadSync = "chat.read" in features,
        skills = objects(data.optJSONArray("skills")).map { skill -> skill.optString("name") }.toSet(),
        catalog = data.optJSONObject("catalog") ?: it.catalog,
        claude = it.claude.copy(
          available = "claude" in features, toolsSupported = "claude.tools" in features,
          settingsSupported = "claude.settings" in features, releaseQueueSupported = "claude.queue.afterRelease" in features,
          toolPermissions = "claude.permissions" in features, supportsQuestions = "claude.questions" in features,
        ),
      )
    }
    // These requests follow the update because send refuses until connected is true. The open chat
    // and claude thread are subscribed again; the claude list is refreshed only when that view is
    // shown or a claude thread is open.
    requestSessions()
    val current = mutable.value
    current.thread?.let(::subscribeCodexStream)
    if (current.claude.available && (claudeShown || current.claude.thread != null)) refreshClaude()
    current.claude.thread?.let(::subscribeClaude)
  }

  private fun chatState(data: JSONObject) {
    // Kept to tell afterwards, by identity, whether the event changed anything.
    val before = mutable.value
    update {
      val next = sentMessageState(synchronizedChatState(it, data))
      // The same instance back means the event changed nothing; it is returned untouched, so the
      // check below skips saving.
      if (next === it) return@update it
      val snapshot = next.snapshot
      val turns = objects(snapshot?.optJSONArray("turns"))
      // historyTotal defaults to the turn count. With 50 in total and 20 turns sent, the seeded
      // index starts at offset 30; a total below the turn count clamps to 0.
      val total = snapshot?.optInt("historyTotal", turns.size) ?: turns.size
      next.copy(cached = false, historyIndex = snapshot?.let { s -> seedHistoryIndex(JSONObject().put("offset", (total - turns.size).coerceAtLeast(0)).put("total", total).put("hasMore", false), s, true) })
        .withSessionTitle(data.optString("id"), data.optString("title"))
    }
    // Only a real change is remembered, saved (debounced) and followed by asking for missing turn
    // rates.
    if (mutable.value !== before) {
      reading.memory.remember(mutable.value)
      scheduleSave()
      askTurnRates()
    }
  }

  /** Asks chat.turnOutput once for each finished turn without a remembered rate; a retryable failure is asked again later. */
  private fun askTurnRates() {
    val s = mutable.value
    // Asks nothing without a selected computer, an open thread and the chat.turnOutput capability.
    val scope = readingScope(s.current ?: return)
    val thread = s.thread ?: return
    if (!s.turnOutputSupported) return
    for (turn in objects(historyDisplay(s.historyPage, s.snapshot)?.optJSONArray("turns"))) {
      // turnId is used, falling back to id.
      val id = turn.optString("turnId").ifBlank { turn.optString("id") }
      val key = "$scope:$thread:$id"
      // Unfinished turns, turns with a remembered rate and keys already asked are skipped. add
      // returns false for a repeated key, so each turn is asked at most once until a retryable
      // failure removes it.
      if (turnTiming(turn).status !in listOf("completed", "failed", "interrupted") || turnRates.read(scope, thread, id) != null || !turnRatesAsked.add(key)) continue
      send("chat.turnOutput", JSONObject().put("thread", thread).put("turn", id)) { event ->
        val rate = turnOutputRate(event.optJSONObject("data")?.takeIf { event.optString("type") == "result" })
        if (rate != null) {
          turnRates.remember(scope, thread, id, rate)
          // The revision bump makes the state change even though the rate lives in turnRates and
          // not in ViewState.
          update { it.copy(turnRateRevision = it.turnRateRevision + 1) }
        } else if (turnOutputRetryable(event)) turnRatesAsked.remove(key)
      }
    }
  }

  /** The remembered output rate of a finished turn in the open chat, for its footer. */
  fun turnRate(state: ViewState, turn: String): Double? =
    state.current?.let { computer -> state.thread?.let { turnRates.read(readingScope(computer), it, turn) } }

  private fun scheduleSave() {
    // Each call cancels the previous pending save, so the save runs 2 s after the last change in a
    // burst.
    saveReading?.let(main::removeCallbacks)
    saveReading = Runnable { reading.save(mutable.value) }.also { main.postDelayed(it, 2_000) }
  }

  fun forgetMedia(computer: Computer) {
    val scope = readingScope(computer)
    // Body entries go at once on main; the disk media of the scope is cleared on an io thread, and
    // its errors are ignored.
    bodyCache.keys.filter { it.startsWith("$scope:") }.forEach(bodyCache::remove)
    io.execute { runCatching { media.clear(scope) } }
  }

  fun clearMediaCache() {
    // Runs on the calling thread, unlike the per-scope clear in forgetMedia.
    media.clear()
  }

  // ---- sessions and chat ----

  private fun requestSessions() {
    val s = mutable.value
    // Captured so a reply arriving after a switch to another computer is dropped.
    val computer = s.current
    send("sessions.list", JSONObject().put("archived", s.archived).put("project", s.project).put("search", s.sessionSearch).put("limit", s.sessionLimit)) { event ->
      val data = event.optJSONObject("data")
      if (event.optString("type") == "result" && data != null && mutable.value.current == computer) {
        update { it.copy(sessions = objects(data.optJSONArray("sessions")), projects = objects(data.optJSONArray("projects")), hasMore = data.optBoolean("hasMore"), sessionSync = data.optJSONObject("sync")) }
        reading.memory.rememberSessions(mutable.value)
        scheduleSave()
      }
    }
  }

  fun filterSessions(search: String, project: String, archived: Boolean) {
    // Changing a filter resets the page size to 100; loadMoreSessions grows it by 100 and asks
    // again.
    update { it.copy(sessionSearch = search, project = project, archived = archived, sessionLimit = 100) }
    requestSessions()
  }

  fun loadMoreSessions() {
    update { it.copy(sessionLimit = it.sessionLimit + 100) }
    requestSessions()
  }

  fun subscribe(thread: String) {
    // Bodies are cleared on every subscribe, even when the same thread is opened again.
    bodyCache.clear()
    update {
      // All per-thread fields reset and the title comes from the session list before the state
      // passes through reading.memory.get. draftRevision is incremented as with other draft
      // changes.
      reading.memory.get(it.copy(
        thread = thread, snapshot = null, historyPage = null, historyIndex = null, historyTarget = null, historyLoading = false,
        threadTitle = it.sessions.firstOrNull { s -> s.optString("id") == thread }?.optString("title").orEmpty(),
        chatConnectionIssue = null, desktopConnected = false, readToken = "", sequence = -1, threadArchived = false, cached = false,
        lastNativeSyncAt = 0, sendUserBefore = null, draftRevision = it.draftRevision + 1,
      ))
    }
    // When offline, the subscription waits: hello subscribes the open thread after the next
    // handshake.
    if (mutable.value.connected) subscribeCodexStream(thread)
  }

  /** A tapped task notification: switch to its computer if needed and open its chat. */
  fun openNotification(computerId: String, thread: String) {
    val computer = mutable.value.computers.firstOrNull { it.id == computerId } ?: return
    // Connects only when the computer differs or is offline. subscribe runs either way, and hello
    // completes the stream subscription once connected.
    if (mutable.value.current?.id != computer.id || !mutable.value.connected) connect(computer)
    subscribe(thread)
    // The current time just makes each tap a new value the UI can react to.
    update { it.copy(notificationNavigation = System.currentTimeMillis()) }
  }

  fun subscribeCodexStream(thread: String) {
    // Each subscription gets a fresh streamID and sequence -1, so frames of an earlier stream can
    // be told apart.
    val streamID = UUID.randomUUID().toString()
    stream.reset(thread, streamID)
    update { it.copy(chatStreamID = streamID, sequence = -1) }
    send("chat.subscribe", JSONObject().put("thread", thread).put("streamID", streamID)) { event ->
      update { codexSubscriptionReply(it, thread, streamID, event) }
    }
  }

  fun leaveChat() {
    // Nothing happens without an open thread. The unsubscribe is sent without waiting for a reply,
    // and the chat state is cleared at once.
    val thread = mutable.value.thread ?: return
    send("chat.unsubscribe", JSONObject().put("thread", thread))
    stream.reset()
    update { it.copy(thread = null, snapshot = null, historyPage = null, historyIndex = null, historyTarget = null, historyLoading = false, chatStreamID = "", threadTitle = "", desktopConnected = false, chatConnectionIssue = null, cached = false, sequence = -1, readToken = "") }
  }

  /** Loads a history page around a turn or item, or from an offset; without any target it returns to the live view. */
  fun history(turn: String? = null, offset: Int? = null, item: String? = null, append: Boolean = false) {
    val s = mutable.value
    val thread = s.thread ?: return
    // With no target and no append, the history view closes and the live view returns, without any
    // request.
    if (turn == null && offset == null && item == null && !append) {
      update { it.copy(historyPage = null, historyTarget = null, historyLoading = false) }
      return
    }
    // Pages are 20 turns; turn, offset and item are sent only when given.
    val params = JSONObject().put("thread", thread).put("limit", 20)
    turn?.let { params.put("turn", it) }
    offset?.let { params.put("offset", it) }
    item?.let { params.put("item", it) }
    val sent = send("chat.history", params) { event ->
      val page = event.optJSONObject("data")
      update {
        // A reply for a thread no longer open is dropped. An append extends the current page, or
        // the seeded index when no page exists.
        if (it.thread != thread) it
        else if (event.optString("type") != "result" || page == null) it.copy(historyLoading = false, error = event.optString("error").ifBlank { null })
        else it.copy(historyLoading = false, historyPage = if (append) extendHistory(it.historyPage ?: it.historyIndex, page) else page)
      }
      if (page != null) { reading.memory.remember(mutable.value); scheduleSave(); askTurnRates() }
    }
    // Loading is shown only if the request left. The target becomes "turn:item", or just "turn",
    // and stays as before when no turn was given.
    if (sent) update { it.copy(historyLoading = true, historyTarget = if (turn != null) listOfNotNull(turn, item).joinToString(":") else it.historyTarget) }
  }

  fun markRead(visible: Boolean) {
    val s = mutable.value
    // Nothing is sent when readReceiptEligible refuses or when this token was already sent.
    if (!readReceiptEligible(s, true, visible) || s.readToken == lastReadToken) return
    val thread = s.thread ?: return
    // Recorded before the reply, so repeated calls while it is in flight do not send again.
    lastReadToken = s.readToken
    send("chat.read", JSONObject().put("thread", thread).put("readToken", s.readToken)) { event ->
      if (event.optString("type") == "result") update {
        if (it.thread != thread) it else it.copy(
          snapshot = updatedUnread(it.snapshot, false),
          sessions = it.sessions.map { row -> if (row.optString("id") == thread && row.optBoolean("unread")) jsonCopy(row).put("unread", false) else row },
        )
      } else lastReadToken = ""
    }
  }

  // ---- pending operations ----

  private fun operationsFor(computer: Computer?): Map<String, JSONObject> =
    operations.filterValues { it.optBoolean("legacy") || it.optString("computer") == computer?.id }

  private fun saveOperations() {
    // The whole map is written each time, and a write failure is ignored. The state then shows
    // only the operations of the current computer.
    runCatching { store.put("pendingOperations", JSONArray(operations.values.toList()).toString()) }
    update { it.copy(pendingOperations = operationsFor(it.current)) }
  }

  /** Sends one write as a pending operation: the request id is the operation id. */
  private fun operate(method: String, params: JSONObject, thread: String?, files: List<JSONObject> = emptyList(), done: (JSONObject) -> Unit = {}): Boolean {
    val s = mutable.value
    // Writes need a selected computer and a live connection; otherwise nothing is recorded and
    // false is returned.
    val computer = s.current ?: return false
    if (!s.connected) return false
    val id = UUID.randomUUID().toString()
    // The operation id travels in the params and also serves as the request id below.
    params.put("operation", id)
    operations[id] = JSONObject().put("id", id).put("method", method).put("thread", thread.orEmpty()).put("computer", computer.id)
      .put("title", if (method.startsWith("claude.")) s.claude.title else s.threadTitle).put("createdAtMs", System.currentTimeMillis())
      .put("status", "pending").put("request", JSONObject().put("method", method).put("params", params)).put("files", JSONArray(files))
    // The record is persisted before the request leaves, so init can restore it if the app stops
    // before a reply.
    saveOperations()
    val sent = send(method, params, id) { event -> settle(id, event); done(event) }
    // A refused send is settled at once as not_sent, which drops the operation and, for chat
    // sends, restores the draft.
    if (!sent) settle(id, JSONObject().put("type", "result").put("data", JSONObject().put("id", id).put("status", "not_sent").put("result", JSONObject().put("error", "网关未连接"))))
    return sent
  }

  /** Applies a reply or receipt to the operation: settled ones leave, failures stay as notices, a lost reply becomes unknown. */
  private fun settle(id: String, event: JSONObject, check: Boolean = false) {
    // An id that is no longer pending, for example already settled, is ignored.
    val operation = operations[id] ?: return
    val data = event.optJSONObject("data") ?: JSONObject()
    // A direct reply is a confirmation unless it says rejected or not_sent; a checked receipt is taken as it is.
    val receipt = if (event.optString("type") == "result") {
      if (check) jsonCopy(data).put("id", id)
      else JSONObject().put("id", id).put("status", data.optString("status").takeIf { it in listOf("rejected", "not_sent") } ?: "confirmed")
        .put("result", data.optJSONObject("result") ?: data)
    } else if (event.optBoolean("lost")) null
    else JSONObject().put("id", id).put("status", "rejected").put("result", JSONObject().put("error", event.optString("error")))
    // With no receipt (a lost connection) or one settlesPending does not accept, the operation
    // stays. Its status becomes unknown when the receipt is missing or says unknown, and is kept
    // otherwise.
    if (receipt == null || !settlesPending(id, receipt)) {
      operation.put("status", if (receipt == null || receipt.optString("status") == "unknown") "unknown" else operation.optString("status"))
      saveOperations()
      return
    }
    // Removed before computing the failure and saving, so the saved list no longer holds it.
    operations.remove(id)
    val failure = operationFailure(operation, receipt)
    saveOperations()
    // A send that ends rejected or not_sent puts its text and attachments back, unless a new draft was typed.
    val request = operation.optJSONObject("request")
    // Same format as draftKey for codex, so the restored text shows up in that chat's composer.
    val saved = "codex:${operation.optString("computer")}:${operation.optString("thread")}"
    if (failure != null && request?.optString("method") in listOf("chat.send", "chat.queue") && drafts[saved].isNullOrEmpty()) {
      drafts[saved] = request?.optJSONObject("params")?.optString("text").orEmpty()
      // Attachments come back only if the current attachment slot belongs to this same draft.
      if (attachmentKey == saved) attachments = operation.optJSONArray("files").objects()
      update { it.copy(draftRevision = it.draftRevision + 1) }
    }
    update {
      val key = operation.optString("thread")
      // Failures are keyed by thread; a settled success removes that thread's earlier failure.
      it.copy(operationFailures = if (failure != null) it.operationFailures + (key to failure) else it.operationFailures - key)
    }
  }

  fun checkPending(id: String) {
    // Only a result settles, with check set so its status is used as is; an error reply leaves the
    // operation pending.
    send("operations.check", JSONObject().put("id", id)) { event ->
      if (event.optString("type") == "result") settle(id, event, true)
    }
  }

  fun acknowledgePending(id: String) {
    // The acknowledgement is sent without waiting, and the operation is removed locally whether or
    // not it was delivered.
    send("operations.acknowledge", JSONObject().put("id", id))
    operations.remove(id)
    saveOperations()
  }

  fun dismissOperation(id: String) {
    operations.remove(id)
    saveOperations()
    // Failure notices are matched by their id field, not by the thread key they are stored under.
    update { it.copy(operationFailures = it.operationFailures.filterValues { failure -> failure.optString("id") != id }) }
  }

  /**
   * Counts only records tagged with this computer; legacy records are not counted, although
   * operationsFor shows them for every computer.
   */
  fun hasPending(computer: Computer): Boolean = operations.values.any { it.optString("computer") == computer.id }

  // ---- Codex writes ----

  private fun draftKey(s: ViewState, claude: Boolean) = "${if (claude) "claude" else "codex"}:${s.current?.id}:${if (claude) s.claude.thread else s.thread}"

  fun draft(text: String) {
    // The text goes under the current computer and codex thread.
    drafts[draftKey(mutable.value, false)] = text
  }

  fun draft(): String = drafts[draftKey(mutable.value, false)].orEmpty()

  fun mutate(state: ViewState, method: String, text: String? = null, id: String? = null, requestId: String? = null, decision: String? = null): Boolean {
    val current = mutable.value
    val thread = state.thread ?: return false
    // state is the snapshot the composer was built from. A write is refused when it no longer
    // matches the live state.
    if (!composerSourceMatches(state, current)) return false
    val params = JSONObject().put("thread", thread)
    text?.let { params.put("text", it) }
    id?.let { params.put("id", it) }
    requestId?.let { params.put("request", it) }
    decision?.let { params.put("decision", it) }
    val sending = method == "chat.send" || method == "chat.queue"
    // Sends carry the ids of the attachments belonging to this draft; the full records go into the
    // operation so a failure can restore them.
    if (sending) params.put("attachments", JSONArray(attachmentDraft().map { it.optString("id") }))
    // Stopping names the active turn of the current snapshot.
    if (method == "chat.stop") params.put("turn", activeTurnId(current.snapshot))
    val sent = operate(method, params, thread, if (sending) attachmentDraft() else emptyList())
    // Only a send that left clears the draft and attachments and records the latest user message
    // as sendUserBefore.
    if (sent && sending) {
      drafts.remove(draftKey(current, false))
      attachments = emptyList()
      update { it.copy(sendUserBefore = latestUserKey(it.snapshot), draftRevision = it.draftRevision + 1) }
    }
    return sent
  }

  fun goalAction(action: String): Boolean {
    val thread = mutable.value.thread ?: return false
    // Sent as a pending operation on the open chat; false if no chat is open or the send fails.
    return operate("chat.goal", JSONObject().put("thread", thread).put("action", action), thread)
  }

  fun respondQuestion(state: ViewState, provider: QuestionProvider, request: QuestionRequest, answers: Map<String, QuestionAnswer>): Boolean {
    // A question counts as answered only when request.decision builds a decision and canAnswer
    // allows it.
    val decision = request.decision(answers) ?: return false
    if (!mutable.value.canAnswer(state, provider, request)) return false
    // The thread comes from the codex chat or the claude view, depending on provider.
    val thread = (if (provider == QuestionProvider.CODEX) state.thread else state.claude.thread) ?: return false
    val sent = operate(provider.method, JSONObject().put("thread", thread).put("request", request.id).put("turn", request.turn).put("answers", decision.getJSONObject("answers")), thread)
    // The answer is recorded locally once sent, before any reply arrives.
    if (sent) update { it.copy(answeredQuestions = it.answeredQuestions + AnsweredQuestion(provider.method, thread, request.turn, request.id)) }
    return sent
  }

  fun renameChat(title: String): Boolean {
    val thread = mutable.value.thread ?: return false
    // The trimmed title is sent, and applied locally only after a result reply.
    val value = title.trim()
    return operate("sessions.rename", JSONObject().put("thread", thread).put("title", value), thread) { event ->
      if (event.optString("type") == "result") update { it.withSessionTitle(thread, value) }
    }
  }

  fun archiveChat(thread: String, archived: Boolean): Boolean =
    operate(if (archived) "sessions.archive" else "sessions.unarchive", JSONObject().put("thread", thread), thread) { event ->
      if (event.optString("type") == "result") {
        update { if (it.thread == thread) it.copy(threadArchived = archived) else it }
        requestSessions()
      }
    }

  fun createChat(project: String, title: String, inheritOptions: Boolean, confirmFullAccess: Boolean): Boolean {
    val s = mutable.value
    val params = JSONObject().put("project", project).put("inheritOptions", inheritOptions).put("confirmFullAccess", confirmFullAccess)
    if (title.isNotBlank()) params.put("title", title.trim())
    // With inheritOptions, options and notification settings come from newChatDefaults of the open
    // snapshot, if it gives any.
    if (inheritOptions) newChatDefaults(s.snapshot)?.let { params.put("options", it.optJSONObject("options")).put("notifications", it.opt("enabled")) }
    return operate("sessions.create", params, null) { event ->
      val data = event.optJSONObject("data")
      // The new thread id is read from result.thread, falling back to data.thread. With neither,
      // the new chat is not opened.
      val thread = data?.optJSONObject("result")?.optString("thread").orEmpty().ifBlank { data?.optString("thread").orEmpty() }
      if (event.optString("type") == "result" && thread.isNotBlank()) { requestSessions(); subscribe(thread) }
    }
  }

  fun createProject(name: String): Boolean =
    operate("projects.create", JSONObject().put("name", name.trim()), null) { event ->
      if (event.optString("type") == "result") requestSessions()
    }

  suspend fun workspaceOpen(state: ViewState, provider: String, thread: String?, path: String, line: Int): JSONObject {
    val event = call("workspace.open", JSONObject().put("provider", provider).put("thread", thread.orEmpty()).put("path", path).put("offset", line))
    // Returns the data of a result; otherwise error() throws IllegalStateException with the
    // gateway text or a local fallback.
    return event.optJSONObject("data")?.takeIf { event.optString("type") == "result" } ?: error(event.optString("error").ifBlank { "无法打开文件或目录" })
  }

  suspend fun accountUsage(claude: Boolean): JSONArray? {
    val event = call("account.usage", JSONObject().put("provider", if (claude) "claude" else "codex"))
    // Null when the reply holds no data.windows, which includes every error reply.
    return event.optJSONObject("data")?.optJSONArray("windows")
  }

  /** Full body of a deferred or truncated item; finished bodies are kept in bodyCache by revision. */
  suspend fun itemDetail(source: ViewState, message: Message): Message {
    // A deferred body still in progress is fetched every time and never served from the cache.
    val live = message.deferred && message.status == "inProgress"
    val computer = source.current ?: error("Detail read failed")
    val thread = source.thread ?: error("Detail read failed")
    // Fails with the same message as the missing cases when the source state no longer matches the
    // live state.
    if (!composerSourceMatches(source, mutable.value)) error("Detail read failed")
    // bodyRevision is part of the key, so a changed body misses the cache and is fetched again.
    val key = "${readingScope(computer)}:$thread:${message.id}:${message.bodyRevision}"
    if (!live) bodyCache[key]?.let { return it }
    val call = UUID.randomUUID().toString()
    // The item id is sent without its "turn:" prefix.
    val params = JSONObject().put("thread", thread).put("turn", message.turn).put("item", message.id.removePrefix(message.turn + ":"))
    return suspendCancellableCoroutine { continuation ->
      continuation.invokeOnCancellation(ItemCallFailureHandler(this, call))
      if (!send("chat.item", params, call, ItemDetailHandler(continuation, generation, this, computer, thread, live, message, key))) {
        // A refused send throws instead of resuming with an error event, unlike call.
        continuation.resumeWithException(IllegalStateException("Detail read failed"))
      }
    }
  }

  // ---- attachments ----

  private fun uploadKey(s: ViewState) = draftKey(s, claudeShown)

  /**
   * The attachments are handed out only when they belong to the composer now shown; otherwise the
   * list is empty.
   */
  fun attachmentDraft(): List<JSONObject> = if (attachmentKey == uploadKey(mutable.value)) attachments else emptyList()

  fun removeAttachment(id: String) {
    // The attachment is removed by id without checking which draft it belongs to.
    attachments = attachments.filter { it.optString("id") != id }
    update { it.copy(draftRevision = it.draftRevision + 1) }
  }

  fun upload(uri: Uri) {
    val s = mutable.value
    val computer = s.current ?: return
    // Uploads attach to the claude thread while that view is shown, otherwise to the codex thread;
    // with no thread open a notice is shown.
    val thread = (if (claudeShown) s.claude.thread else s.thread) ?: return reportError("请先打开会话再添加附件。")
    // A second upload while one runs, or any upload while offline, returns silently.
    if (s.uploadBusy || !s.connected) return
    // Captured at start, so the result is filed under the draft that was open when the upload
    // began.
    val key = uploadKey(s)
    val ticket = AttachmentUploadTicket(UUID.randomUUID().toString(), readingScope(computer), thread)
    uploadTicket = ticket
    update { it.copy(uploadBusy = true, upload = AttachmentTransfer(ticket.id, uri.lastPathSegment.orEmpty())) }
    io.execute {
      val result = runCatching {
        // Blocking upload on an io thread. The name callback changes state only while this
        // ticket's transfer is still shown.
        uploadAttachment(client, context.contentResolver, computer, thread, uri, { name ->
          main.post { update { if (it.upload?.id == ticket.id) it.copy(upload = it.upload.copy(name = name)) else it } }
        }, AttachmentBind(ticket))
      }
      main.post {
        // Cleared only if no newer upload has replaced it.
        if (uploadTicket === ticket) uploadTicket = null
        val selected = mutable.value.let { if (claudeShown) it.claude.thread else it.thread }
        result.onSuccess { file ->
          if (ticket.matches(mutable.value.current, selected)) {
            if (attachmentKey != key) attachments = emptyList()
            attachmentKey = key
            attachments = attachments + file
          }
          update { if (it.upload?.id == ticket.id) it.copy(upload = null, uploadBusy = false) else it }
        }.onFailure { error ->
          val text = if (error is AttachmentUploadException) attachmentUploadFailure(error.status) else attachmentUploadFailure(0)
          update {
            if (it.upload?.id != ticket.id) it
            else it.copy(uploadBusy = false, upload = it.upload.copy(phase = if (ticket.cancelled) "cancelled" else "failed", error = if (ticket.cancelled) null else text))
          }
        }
      }
    }
  }

  fun uploadClipboard(context: Context) {
    val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
    // Only the first clip item, and only a content: URI, is used.
    val uri = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri?.takeIf { it.scheme == "content" }
    if (uri != null) upload(uri) else reportError("剪贴板没有可读取的图片，请使用图片 / 文件选择器。")
  }

  /** While uploading, cancels the transfer; afterwards (failed or cancelled) clears its notice. */
  fun cancelUpload(dismiss: Boolean) {
    if (dismiss) {
      // Dismissing just clears the notice, without touching the transfer.
      update { it.copy(upload = null, uploadBusy = false) }
      return
    }
    // The ticket is cancelled and the notice set to cancelled at once; the io thread's later
    // failure keeps that phase.
    uploadTicket?.cancel()
    update { it.copy(uploadBusy = false, upload = it.upload?.copy(phase = "cancelled")) }
  }

  // ---- Claude ----

  fun showClaude(shown: Boolean) {
    claudeShown = shown
    // The list is loaded only when shown, connected and available; hello reloads it later
    // otherwise.
    if (shown && mutable.value.connected && mutable.value.claude.available) refreshClaude()
  }

  fun refreshClaude() {
    send("claude.sessions", JSONObject()) { event ->
      val data = event.optJSONObject("data")
      update {
        // Any error reply keeps the old list and sets catalogueError from the reply or a local
        // fallback.
        if (event.optString("type") != "result" || data == null) it.copy(claude = it.claude.copy(catalogueError = event.optString("error").ifBlank { "无法读取 Claude 会话" }))
        else it.copy(claude = it.claude.copy(sessions = objects(data.optJSONArray("sessions")), projects = objects(data.optJSONArray("projects")), loaded = true, catalogueError = null))
      }
    }
  }

  fun filterClaude(search: String, project: String, archived: Boolean) {
    // Only local filter fields change; no request is sent.
    update { it.copy(claude = it.claude.copy(search = search, project = project, archived = archived)) }
  }

  fun subscribeClaude(thread: String) {
    // A fresh ticket per subscription, so a late reply for an earlier thread is ignored.
    val ticket = UUID.randomUUID().toString()
    update { it.copy(claude = it.claude.select(thread, ticket)) }
    send("claude.subscribe", JSONObject().put("thread", thread)) { event ->
      update {
        if (it.claude.subscription != ticket) it
        else if (event.optString("type") == "result") it.copy(claude = it.claude.applySnapshot(event.optJSONObject("data") ?: JSONObject(), true))
        else it.copy(claude = it.claude.copy(loading = false, error = event.optString("error").ifBlank { "无法打开 Claude 会话" }))
      }
    }
  }

  fun leaveClaude() {
    val thread = mutable.value.claude.thread ?: return
    // Sent without waiting; the claude thread state is cleared at once.
    send("claude.unsubscribe", JSONObject().put("thread", thread))
    update { it.copy(claude = it.claude.copy(thread = null, title = "", turns = emptyList(), queue = emptyList(), loading = false, error = null, subscription = "", requests = emptyList(), questions = emptyList(), synced = false, settings = null)) }
  }

  fun claudeDraft(computer: Computer, thread: String): String = drafts["claude:${computer.id}:$thread"].orEmpty()

  fun saveClaudeDraft(computer: Computer, thread: String, text: String) {
    // Same key format as draftKey for claude, so draftKey(s, true) reads it too.
    drafts["claude:${computer.id}:$thread"] = text
  }

  /** Sends by the view's route: release queue, the desktop session, the peer inbox, or a gateway turn. */
  fun sendClaude(state: ViewState, view: ClaudeView, text: String): Boolean {
    val thread = view.thread ?: return false
    // In release-queue mode the text is queued instead and no route below is tried.
    if (view.releaseQueueMode) return enqueueClaudeAfterRelease(state, text)
    val computer = state.current ?: return false
    val params = JSONObject().put("thread", thread).put("text", text)
    // Routes are tried in order: desktop session, peer target, then a gateway turn. Only the
    // gateway turn carries the draft's attachments.
    val method = when {
      view.nativeWritable() -> "claude.desktop.send"
      view.peerWritable(view.peerTarget) -> "claude.peer.send".also { params.put("target", view.peerTarget) }
      else -> "claude.send".also { params.put("attachments", JSONArray(attachmentDraft().map { file -> file.optString("id") })) }
    }
    val sent = operate(method, params, thread) { event ->
      val inbox = peerInboxId(event.optJSONObject("data")?.optJSONObject("result") ?: event.optJSONObject("data"))
      if (inbox != null) update { it.copy(claude = it.claude.copy(inbox = it.claude.inbox + inbox)) }
    }
    if (sent) {
      drafts.remove("claude:${computer.id}:$thread")
      // Attachments are cleared only for the route that sent them.
      if (method == "claude.send") attachments = emptyList()
      update { it.copy(draftRevision = it.draftRevision + 1) }
    }
    return sent
  }

  fun enqueueClaudeAfterRelease(state: ViewState, text: String): Boolean {
    val thread = state.claude.thread ?: return false
    // Queued as a pending operation; on success the draft of the current computer and thread is
    // removed.
    val sent = operate("claude.queue.afterRelease", JSONObject().put("thread", thread).put("text", text), thread)
    if (sent) {
      state.current?.let { drafts.remove("claude:${it.id}:$thread") }
      update { it.copy(draftRevision = it.draftRevision + 1) }
    }
    return sent
  }

  fun stopClaude(thread: String): Boolean = operate("claude.stop", JSONObject().put("thread", thread), thread)

  fun setClaudeQueuePaused(state: ViewState, paused: Boolean) {
    val thread = state.claude.thread ?: return
    // A result is ignored and only an error reply shows a notice, so no local state changes here.
    send("claude.queue.pause", JSONObject().put("thread", thread).put("paused", paused)) { event ->
      if (event.optString("type") == "error") reportError(event.optString("error"))
    }
  }

  fun cancelClaudeQueued(state: ViewState, id: String) {
    val thread = state.claude.thread ?: return
    // As with pausing, only an error reply is reported.
    send("claude.queue.cancel", JSONObject().put("thread", thread).put("id", id)) { event ->
      if (event.optString("type") == "error") reportError(event.optString("error"))
    }
  }

  fun respondClaudeTool(state: ViewState, request: ClaudeToolRequest, allow: Boolean): Boolean {
    val thread = state.claude.thread ?: return false
    val sent = operate("claude.permission.respond", JSONObject().put("thread", thread).put("turn", request.key.turn).put("request", request.key.id).put("allow", allow), thread)
    // The tool request is marked resolved locally once sent, before any reply.
    if (sent) update { it.copy(claude = it.claude.resolved(request.key)) }
    return sent
  }

  suspend fun claudeModels(): JSONObject? {
    val event = call("claude.models", JSONObject().put("thread", mutable.value.claude.thread.orEmpty()))
    // An error returns an object with only "error", not null; null comes only from a result
    // without data.
    return if (event.optString("type") == "result") event.optJSONObject("data") else JSONObject().put("error", event.optString("error"))
  }

  fun changeNativeClaudeModel(state: ViewState, model: String): Boolean {
    val thread = state.claude.thread ?: return false
    return operate("claude.desktop.model", JSONObject().put("thread", thread).put("model", model), thread)
  }

  fun configureClaude(settings: JSONObject): Boolean {
    val thread = mutable.value.claude.thread ?: return false
    // Sent as a pending operation on the open claude thread; false if none is open or sending
    // fails.
    return operate("claude.settings", JSONObject().put("thread", thread).put("settings", settings), thread)
  }

  suspend fun claudeContext(thread: String): JSONObject? {
    val event = call("claude.context", JSONObject().put("thread", thread))
    // Null on any error reply.
    return event.optJSONObject("data")?.takeIf { event.optString("type") == "result" }
  }

  fun renameClaude(title: String): Boolean {
    val thread = mutable.value.claude.thread ?: return false
    val value = title.trim()
    // A result sets the title if the same thread is still open, and reloads the list.
    return operate("claude.rename", JSONObject().put("thread", thread).put("title", value), thread) { event ->
      if (event.optString("type") == "result") {
        update { if (it.claude.thread == thread) it.copy(claude = it.claude.copy(title = value)) else it }
        refreshClaude()
      }
    }
  }

  fun archiveClaude(archived: Boolean): Boolean {
    val thread = mutable.value.claude.thread ?: return false
    // One method serves both directions through the archived flag; a result reloads the list.
    return operate("claude.archive", JSONObject().put("thread", thread).put("archived", archived), thread) { event ->
      if (event.optString("type") == "result") refreshClaude()
    }
  }

  fun createClaude(project: String, title: String): Boolean {
    val params = JSONObject().put("project", project)
    if (title.isNotBlank()) params.put("title", title.trim())
    // Opens the new thread found in result.thread or data.thread after a result.
    return operate("claude.create", params, null) { event ->
      val data = event.optJSONObject("data")
      val thread = data?.optJSONObject("result")?.optString("thread").orEmpty().ifBlank { data?.optString("thread").orEmpty() }
      if (event.optString("type") == "result" && thread.isNotBlank()) { refreshClaude(); subscribeClaude(thread) }
    }
  }

  // ---- accounts ----

  fun login(origin: String, account: String, password: String, remember: Boolean, done: () -> Unit) {
    // Only one login runs at a time; a repeated tap returns at once.
    if (loginBusy) return
    loginBusy = true
    update { it.copy(error = null) }
    io.execute {
      // outcome is a Computer on success or a message string. Non-200 codes map through
      // loginHTTPError, an unparsable body gives a gateway-update message, and any exception gives
      // a network message.
      val outcome: Any = try {
        val body = JSONObject().put("account", account).put("password", password).put("remember", remember)
          .put("name", Build.MODEL ?: "Android").toString().toRequestBody("application/json".toMediaType())
        client.newCall(Request.Builder().url("$origin/api/v1/login").header("Origin", origin).post(body).build()).execute().use { response ->
          if (response.code != 200) loginHTTPError(response.code)
          else runCatching { loginComputer(response.body?.string().orEmpty(), origin, "", remember) }.getOrElse { "电脑返回的登录信息无效，请更新网关后重试。" }
        }
      } catch (_: Exception) {
        "无法连接电脑，请检查 HTTPS 地址、证书和网络。"
      }
      main.post {
        loginBusy = false
        if (outcome is Computer) {
          // An existing entry with the same id or the same origin is replaced, and the new
          // computer goes last.
          val computers = mutable.value.computers.filter { it.id != outcome.id && it.origin != outcome.origin } + outcome
          runCatching { store.put("computers", savedComputers(computers)) }
          update { it.copy(computers = computers) }
          notifications?.sync(computers)
          // done runs before connect, so the caller's UI step comes before the connection starts.
          done()
          connect(outcome)
        } else reportError(outcome.toString())
      }
    }
  }

  fun logout(computer: Computer) {
    // The server logout runs without waiting and its failure is ignored; local removal proceeds
    // regardless.
    io.execute {
      runCatching {
        client.newCall(Request.Builder().url("${computer.origin}/api/v1/logout").header("Origin", computer.origin)
          .header("Authorization", "Bearer ${computer.token}").post(ByteArray(0).toRequestBody()).build()).execute().close()
      }
    }
    val computers = mutable.value.computers.filter { it.id != computer.id }
    runCatching { store.put("computers", savedComputers(computers)) }
    reading.clear(computer)
    forgetMedia(computer)
    turnRates.forget(readingScope(computer))
    // Drafts of this computer are found by ":id:" inside their keys.
    drafts.keys.filter { it.contains(":${computer.id}:") }.forEach(drafts::remove)
    // Only records tagged with this computer are removed; legacy records stay.
    operations.values.filter { it.optString("computer") == computer.id }.map { it.optString("id") }.forEach(operations::remove)
    saveOperations()
    notifications?.sync(computers)
    // If this was the current computer, the connection closes and the state resets to a fresh
    // ViewState with no current computer.
    if (mutable.value.current?.id == computer.id) {
      disconnect()
      attachments = emptyList()
      update { ViewState(computers = computers, status = "Disconnected") }
    } else update { it.copy(computers = computers) }
  }

  // ---- notifications ----

  fun startMonitoring() {
    // Created once and reused. A null status removes that computer's entry from
    // notificationStatus.
    val connections = notifications ?: NotificationConnections(client, main, store, ::notify, { id, status ->
      update { it.copy(notificationStatus = if (status == null) it.notificationStatus - id else it.notificationStatus + (id to status)) }
    }).also { notifications = it }
    // Connections follow the saved computer list; login and logout sync it again.
    connections.sync(mutable.value.computers)
  }

  fun stopMonitoring() {
    notifications?.stop()
    // Cleared so the next startMonitoring builds a fresh set.
    notifications = null
  }

  private fun notify(event: ConversationNotification) {
    // Per-computer overrides decide which kinds are shown; an "approval" kind gets its own title,
    // every other kind the completed title.
    if (!notificationOverrides(event.computerId).wants(event.kind)) return
    val title = tr(if (event.kind == "approval") "Codex 等待审批" else "Codex 任务已完成")
    // The tag comes from the event, and the computer and thread ids travel with it so a tap can
    // reach openNotification.
    localNotification(context, "tasks", TASK_NOTIFICATION_ID, title, "${event.computerName} · ${event.title.ifBlank { tr("会话") }}",
      computer = event.computerId, thread = event.thread, raw = true, tag = taskNotificationTag(event))
  }
}
