// Stand-in for the SelsaLio gateway: the HTTPS + WebSocket server that runs on the user's computer and
// fronts its Codex and Claude Code sessions. It is a small working server for one computer, bound to
// 127.0.0.1 only, that keeps its own state (accounts, devices, projects, sessions, turns, queues,
// approvals, questions, goals, attachments, notifications) and computes every answer from the requests
// it got. The coding agents behind a real gateway are host programs; here a plain stand-in agent turns
// each sent message into a streamed, completed turn ("approve" in the text raises an approval, "question"
// a question form, "goal:" sets a goal, "long" gives a reply longer than the snapshot limit). A Claude session can
// be held by the computer's Claude desktop app (holdClaude, as the desktop user opens and closes it): the gateway
// then drives that session (claude.desktop.send / .model), reaches its inbox (claude.peer.send) or neither, and
// queues claude.queue.afterRelease messages, which run in order once the desktop app releases the session.
//
// Wire protocol (as the app's client speaks it):
//  POST /api/v1/login {account,password,remember,name} -> 200 {token:64 hex, device:{id:32 hex, expires:epoch s}}
//       (expiry now+30 d with remember, else now+24 h); 401 wrong account/password, 429 after 5 failures.
//  POST /api/v1/logout (Bearer) -> 204, revokes the device and closes its sockets with 1008.
//  GET  /api/v1/ws (Authorization: Bearer token, else 401). Server -> {"type":"hello","data":{capabilities:[..]}},
//       {"type":"connection.heartbeat","data":{at}} every 10 s. Client -> {"id","method", ...params (top level or
//       in "params")}; server -> {"type":"result","id","data"} or {"type":"error","id","error":text}.
//       Pushes: chat.state {id,streamID,streamRevision,sequence,connected,readToken,archived,title,
//       nativeSyncedAtMs,snapshot} (item bodies over 4,000 characters cut and marked deferred; chat.item gives the
//       whole body); chat.delta {id,streamID,base,streamRevision,ops} whose set/remove/resize/append ops patch the
//       previous chat.state data; claude.state {snapshot}; sessions.changed; claude.sessions.changed;
//       notification {id:64 hex,kind:complete|approval,thread,title}.
//       Mutations (the request id is the operation id) answer with a receipt {id, status: confirmed, method, thread,
//       title, createdAtMs, result:{method,thread,...}} or an error (rejected); operations.check / .acknowledge look them up.
//  POST /api/v1/attachments?thread=.. multipart "file" -> 201 {id:sha-256 hex,name,size,mime,kind,image}; > 20 MiB 413.
//  POST /api/v1/chat/image | /api/v1/chat/file {thread,turn,item,image|file} -> 200 bytes + Content-Type + ETag;
//       304 when X-SelsaLio-Revision equals the ETag; 404 when the item does not carry that attachment.
package dev.selsalio.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private val random = SecureRandom()
private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
private fun now() = System.currentTimeMillis()
private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }
private fun JSONArray?.objectList(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
private fun MockResponse.json(code: Int, body: JSONObject) = setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
private fun problem(code: Int, text: String) = MockResponse().json(code, json("error" to text))

class GatewayException(message: String) : Exception(message)

private fun fail(message: String): Nothing = throw GatewayException(message)

class Gateway private constructor(private val accounts: Map<String, String>, val root: File, val stepMillis: Long) : Closeable {
  private class Device(val id: String, val token: String, val account: String, val name: String, val expires: Long)
  private class Project(val id: String, var name: String, val dir: File, var updated: Long)
  private class Upload(val id: String, val name: String, val mime: String, val bytes: ByteArray, val thread: String) {
    val image get() = mime.startsWith("image/")
    val kind get() = when (name.substringAfterLast('.', "").lowercase()) {
      "pdf" -> "pdf"; "txt", "md", "kt", "java", "json", "csv", "log" -> "text"; "zip", "gz", "tar" -> "archive"; else -> "file"
    }
  }
  private class Item(val id: String, val type: String, var text: String, var status: String = "completed", var command: String = "",
                     val uploads: List<Upload> = emptyList()) { var revision = 1 }
  private class Turn(val id: String) {
    var status = "inProgress"; val started = now(); var completed = 0L; var reply = ""; var inbox = ""
    val items = mutableListOf<Item>(); val notes = mutableListOf<String>()
  }
  private class Queued(val id: String, val text: String, val uploads: List<Upload>, val afterRelease: Boolean = false)
  private class Run(val turn: Turn, val steps: ArrayDeque<() -> Boolean>)
  private class Chat(val id: String, val claude: Boolean, var title: String, val project: Project) {
    var archived = false; var updated = now(); var unread = false; var readToken = hex(32); var sequence = 0L
    var paused = false; var notify = true; var goal: JSONObject? = null; var run: Run? = null; var turnCounter = 0
    /** Claude only: null while free, else held by the computer's desktop app, whose session the gateway drives ("desktop"),
     *  reaches by its inbox ("peer") or neither (""). */
    var held: String? = null
    fun target(route: String) = if (held == route) "$route-${id.take(8)}" else ""
    val turns = mutableListOf<Turn>(); val queue = mutableListOf<Queued>()
    val requests = mutableListOf<JSONObject>(); val questions = mutableListOf<JSONObject>()
    val settings = if (claude) json("model" to "claude-sonnet-4-5", "effort" to "medium", "permission" to "manual")
    else json("model" to "gpt-5-codex", "effort" to "medium", "permission" to "workspace", "mode" to "default", "speed" to "default")
    val active get() = run?.turn?.takeIf { it.status == "inProgress" }
  }
  private class Sub(val streamID: String) { var revision = 0L; var last: JSONObject? = null }
  private inner class Conn(val device: Device) : WebSocketListener() {
    var socket: WebSocket? = null
    val subs = mutableMapOf<String, Sub>()
    val claude = mutableSetOf<String>()
    var notifications = false
    var heartbeat: ScheduledFuture<*>? = null
    fun send(type: String, data: JSONObject, id: String? = null) { socket?.send(json("type" to type, "id" to id, "data" to data).toString()) }

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
      socket = webSocket
      conns += this
      send("hello", json("capabilities" to JSONArray(CAPABILITIES), "device" to device.id, "account" to device.account,
        "name" to "SelsaLio gateway stand-in", "heartbeatMs" to 10_000, "catalog" to catalog(), "skills" to catalog().getJSONArray("skills")))
      heartbeat = timer.scheduleAtFixedRate({ synchronized(lock) { send("connection.heartbeat", json("at" to now())) } }, 10, 10, TimeUnit.SECONDS)
    }

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
      val request = runCatching { JSONObject(text) }.getOrNull()
      if (request == null) { socket?.send(json("type" to "error", "error" to "invalid JSON").toString()); return@synchronized }
      val id = request.optString("id")
      if (request.optString("method") in swallowed) return@synchronized
      // Parameters come in "params"; notifications.subscribe sends them at the top level.
      val params = request.optJSONObject("params") ?: JSONObject(request.toString()).apply { remove("id"); remove("method") }
      if (!params.has("operation")) params.put("operation", id)
      try {
        send("result", handle(this, request.optString("method"), params), id)
      } catch (error: Exception) {
        val message = if (error is GatewayException) error.message else "invalid request: ${error.message}"
        socket?.send(json("type" to "error", "id" to id, "method" to request.optString("method"), "error" to message).toString())
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop() }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()
    fun drop() = synchronized(lock) { heartbeat?.cancel(false); conns -= this }
  }

  private val lock = Any()
  private val server = MockWebServer()
  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "gateway-agent").apply { isDaemon = true } }
  private val devices = mutableMapOf<String, Device>()
  private val failures = mutableMapOf<String, Int>()
  private val projects = mutableListOf<Project>()
  private val chats = mutableListOf<Chat>()
  private val uploads = mutableMapOf<String, Upload>()
  private val receipts = mutableMapOf<String, JSONObject>()
  private val notifications = mutableListOf<JSONObject>()
  private val conns = mutableListOf<Conn>()
  private val usage = mutableListOf<Pair<Boolean, Long>>()
  private val listed = mutableMapOf<String, String>()
  val origin: String get() = "https://127.0.0.1:${server.port}"
  /** Test switch: requests with these methods are lost on the way (never applied, never answered). */
  val swallowed: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
  /** Drops every socket abruptly, as a lost network does. */
  fun dropSockets() = synchronized(lock) { conns.toList().forEach { it.socket?.close(1011, "network lost") } }
  /** Whether the chat titled [title] has an unread finished turn (cleared by a read receipt). */
  fun unread(title: String) = synchronized(lock) { chats.first { it.title == title }.unread }
  val account: String get() = accounts.keys.first()
  val password: String get() = accounts.values.first()

  /** Test set-up: adds a Codex chat to project Demo, last updated [ageMinutes] ago, with these settings (model, effort, permission). */
  fun addChat(title: String, unread: Boolean = false, archived: Boolean = false, ageMinutes: Long = 0, settings: Map<String, String> = emptyMap()) = synchronized(lock) {
    chats += Chat("019a" + hex(14), false, title, projects.first()).also { it.unread = unread; it.archived = archived; it.updated = now() - ageMinutes * 60_000L
      settings.forEach { (k, v) -> it.settings.put(k, v) } }
  }

  /** Test check: the gateway's chat.turnOutput answer for turn [index] of the chat titled [title]. */
  fun turnOutput(title: String, index: Int) = synchronized(lock) { chats.first { it.title == title }.let { turnOutput(it, json("turn" to it.turns[index].id)) } }

  /** Test check: the gateway's record of the Codex chat titled [title] as "project|archived|settings", or null. */
  fun chatRecord(title: String): String? = synchronized(lock) {
    chats.firstOrNull { it.title == title && !it.claude }?.let { "${it.project.name}|${it.archived}|${it.settings}" }
  }

  /** The computer's user opens the Claude session titled [title] in the desktop app ([route] as in Chat.held), or with null closes
   *  it there, which runs the messages queued for after the release in order. */
  fun holdClaude(title: String, route: String?) = synchronized(lock) { chats.first { it.title == title && it.claude }.let { it.held = route; next(it); changed(it) } }

  /** Test check: the names of the gateway's projects. */
  fun projectNames(): List<String> = synchronized(lock) { projects.map { it.name } }

  // ---------------------------------------------------------------- HTTP
  private val dispatcher = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse = try {
      // MockWebServer keeps every request (with its body); a long-running gateway drops them.
      while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
      synchronized(lock) { route(request) }
    } catch (error: Exception) {
      problem(400, error.message ?: "bad request")
    }
  }

  private fun route(request: RecordedRequest): MockResponse {
    val path = request.requestUrl?.encodedPath.orEmpty()
    if (request.method == "POST" && path in listOf("/api/v1/login", "/api/v1/auth/login", "/selsalio/api/v1/login")) return login(request)
    if (path == "/api/v1/health") return MockResponse().json(200, json("ok" to true, "name" to "SelsaLio gateway stand-in"))
    val device = authorize(request) ?: return problem(401, "unauthorized")
    return when {
      path == "/api/v1/ws" -> {
        if (request.getHeader("Upgrade")?.lowercase() != "websocket") problem(400, "websocket upgrade required")
        else MockResponse().withWebSocketUpgrade(Conn(device))
      }
      path == "/api/v1/logout" && request.method == "POST" -> { revoke(device); MockResponse().setResponseCode(204) }
      path == "/api/v1/attachments" && request.method == "POST" -> attach(request)
      path == "/api/v1/chat/image" || path == "/api/v1/chat/file" -> media(request, path.substringAfterLast('/'))
      else -> problem(404, "not found")
    }
  }

  private fun login(request: RecordedRequest): MockResponse {
    val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull() ?: return problem(400, "JSON body required")
    val account = body.optString("account").ifBlank { body.optString("username") }
    if ((failures[account] ?: 0) >= 5) return problem(429, "too many attempts")
    if (accounts[account] == null || accounts[account] != body.optString("password")) {
      failures[account] = (failures[account] ?: 0) + 1
      return problem(401, "wrong account or password")
    }
    failures.remove(account)
    val lifetime = if (body.optBoolean("remember")) 30L * 24 * 3600 else 24L * 3600
    val device = Device(hex(16), hex(32), account, body.optString("name").ifBlank { body.optString("device", "phone") }, now() / 1000 + lifetime)
    devices[device.token] = device
    return MockResponse().json(200, json("token" to device.token, "account" to account,
      "device" to json("id" to device.id, "name" to device.name, "expires" to device.expires)))
  }

  private fun authorize(request: RecordedRequest): Device? {
    val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
    val device = devices[token] ?: return null
    if (device.expires <= now() / 1000) { devices.remove(token); return null }
    return device
  }

  private fun revoke(device: Device) {
    devices.remove(device.token)
    conns.filter { it.device === device }.forEach { it.socket?.close(1008, "device revoked") }
  }

  private fun attach(request: RecordedRequest): MockResponse {
    if (request.bodySize > 20L * 1024 * 1024 + 64 * 1024) return problem(413, "request too large")
    val thread = request.requestUrl?.queryParameter("thread").orEmpty()
    chat(thread)
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return problem(400, "multipart required")
    MultipartReader(request.body, boundary).use { reader ->
      while (true) {
        val part = reader.nextPart() ?: break
        val disposition = part.headers["Content-Disposition"].orEmpty()
        if (!disposition.contains("name=\"file\"")) continue
        val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.ifBlank { null } ?: "file"
        val bytes = part.body.readByteArray()
        if (bytes.size > 20 * 1024 * 1024) return problem(413, "file too large")
        if (bytes.isEmpty()) return problem(400, "empty file")
        val mime = mimeOf(name, part.headers["Content-Type"])
        val upload = Upload(sha256(bytes), name.take(240), mime, bytes, thread)
        uploads[upload.id] = upload
        return MockResponse().json(201, json("id" to upload.id, "name" to upload.name, "size" to bytes.size,
          "mime" to mime, "kind" to if (upload.image) "image" else upload.kind, "image" to upload.image, "thread" to thread))
      }
    }
    return problem(400, "file part required")
  }

  private fun mimeOf(name: String, declared: String?) = when (name.substringAfterLast('.', "").lowercase()) {
    "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
    "pdf" -> "application/pdf"; "txt", "md", "kt", "log", "csv" -> "text/plain"; "json" -> "application/json"
    else -> declared?.takeIf { it != "application/octet-stream" && it.isNotBlank() } ?: "application/octet-stream"
  }

  private fun media(request: RecordedRequest, kind: String): MockResponse {
    val body = JSONObject(request.body.readUtf8())
    val chat = chat(body.optString("thread"))
    val item = chat.turns.firstOrNull { it.id == body.optString("turn") }?.items?.firstOrNull { it.id == body.optString("item") }
      ?: return problem(404, "item not found")
    val upload = item.uploads.firstOrNull { it.id == body.optString(kind) && it.image == (kind == "image") } ?: return problem(404, "$kind not found")
    val etag = "\"sha256-${upload.id}\""
    if (request.getHeader("X-SelsaLio-Revision") == etag) return MockResponse().setResponseCode(204).setHeader("ETag", etag)
    return MockResponse().setResponseCode(200).setHeader("Content-Type", if (kind == "image") upload.mime else "application/octet-stream").setHeader("ETag", etag)
      .setHeader("Content-Disposition", "attachment; filename=\"${upload.name}\"").setBody(Buffer().write(upload.bytes))
  }

  // ---------------------------------------------------------------- WebSocket methods
  private fun handle(conn: Conn, method: String, p: JSONObject): JSONObject = when (method) {
    "ping" -> json("at" to now())
    "sessions.list" -> sessionList(p, claude = false)
    "catalog", "models.list", "chat.catalog" -> catalog()
    "chat.subscribe" -> subscribe(conn, chat(thread(p), false), p.optString("streamID").ifBlank { hex(8) })
    "chat.unsubscribe" -> json("id" to thread(p)).also { conn.subs.remove(thread(p)) }
    "chat.history" -> history(chat(thread(p)), p)
    "chat.item", "chat.item.read", "item.read" -> itemDetail(chat(thread(p)), p)
    "chat.turnOutput", "chat.turn.output" -> turnOutput(chat(thread(p)), p)
    "chat.read", "chat.markRead" -> markRead(chat(thread(p)), p)
    "workspace.read", "workspace.open", "workspace.list" -> workspace(p)
    "account.usage", "usage.read" -> accountUsage(p)
    "notifications.subscribe" -> subscribeNotifications(conn, p.optString("cursor"))
    "operations.check", "operation.check" -> receipts[p.optString("id")] ?: json("id" to p.optString("id"), "status" to "not_sent",
      "result" to json("error" to "the gateway never received this operation"))
    "operations.acknowledge", "operation.acknowledge" -> (receipts[p.optString("id")] ?: json("id" to p.optString("id")))
      .put("status", "acknowledged").also { receipts[p.optString("id")] = it }
    "claude.sessions", "claude.list" -> sessionList(p, claude = true)
    "claude.subscribe" -> chat(thread(p), claude = true).let { conn.claude.clear(); conn.claude += it.id; claudeSnapshot(it).put("replace", true) }
    "claude.unsubscribe" -> json("id" to thread(p)).also { conn.claude.remove(thread(p)) }
    "claude.models" -> json("data" to JSONArray(CLAUDE_MODELS.map { (value, name) ->
      json("value" to value, "displayName" to name, "resolvedModel" to value.ifBlank { "claude-sonnet-4-5" },
        "supportedEffortLevels" to JSONArray(listOf("low", "medium", "high"))) }))
    "claude.context" -> chat(thread(p), claude = true).let { chat ->
      val used = contextTokens(chat); json("thread" to chat.id, "totalTokens" to used, "maxTokens" to 200_000, "percentage" to used / 2000.0)
    }
    else -> mutation(conn, method, p)
  }

  private fun thread(p: JSONObject) = p.optString("thread").ifBlank { p.optString("threadId").ifBlank { p.optString("id") } }

  private fun chat(id: String, claude: Boolean? = null): Chat =
    chats.firstOrNull { it.id == id && (claude == null || it.claude == claude) } ?: fail("unknown thread")

  private fun mutation(conn: Conn, method: String, p: JSONObject): JSONObject {
    val operation = p.optString("operation").ifBlank { p.optString("operationId").ifBlank { hex(16) } }
    receipts[operation]?.let { if (it.optString("status") == "rejected") fail(it.optJSONObject("result")?.optString("error").orEmpty()) else return it }
    val thread = thread(p).takeIf { method !in listOf("projects.create", "sessions.create", "claude.create") }.orEmpty()
    val receipt = json("id" to operation, "method" to method, "thread" to thread, "createdAtMs" to now(),
      "title" to chats.firstOrNull { it.id == thread }?.title.orEmpty())
    val result = json("method" to method, "thread" to thread)
    try {
      apply(conn, method, p, result)
      receipt.put("status", "confirmed")
    } catch (error: GatewayException) {
      if (error.message != "unknown method") receipts[operation] = receipt.put("status", "rejected").put("result", result.put("error", error.message))
      throw error
    }
    receipt.put("result", result)
    if (result.optString("thread").isNotBlank()) receipt.put("thread", result.optString("thread"))
    receipts[operation] = receipt
    return receipt
  }

  private fun apply(conn: Conn, method: String, p: JSONObject, result: JSONObject) {
    val text = p.optString("text").ifBlank { p.optString("message") }
    when (method) {
      "projects.create" -> {
        val name = p.optString("name").ifBlank { p.optString("title") }.trim()
        if (name.isBlank() || name.length > 120) fail("project name required")
        if (projects.any { it.name.equals(name, true) }) fail("project already exists")
        result.put("project", project(name).id)
        conns.forEach { it.send("sessions.changed", json("project" to result.optString("project"))) }
      }
      "sessions.create", "claude.create" -> {
        val project = projects.firstOrNull { it.id == p.optString("project") || it.id == p.optString("projectId") } ?: fail("unknown project")
        val claude = method == "claude.create"
        val options = p.optJSONObject("options")
        if (options?.optString("permission") == "full" && !p.optBoolean("confirmFullAccess")) fail("full access needs confirmation")
        val chat = Chat(hex(16).let { if (claude) it else "019a" + it.take(28) }, claude, p.optString("title").trim().ifBlank { "New chat" }, project)
        options?.let { o -> listOf("model", "effort", "permission").forEach { k -> o.optString(k).ifBlank { null }?.let { chat.settings.put(k, it) } } }
        (p.opt("notifications") ?: p.opt("enabled")).let { if (it is Boolean) chat.notify = it }
        chats += chat
        project.updated = now()
        result.put("thread", chat.id).put("id", chat.id).put("title", chat.title)
        if (text.isNotBlank()) startTurn(chat, text, uploadsOf(p, chat))
      }
      "sessions.rename", "claude.rename" -> {
        val title = p.optString("title").trim()
        if (title.isEmpty() || title.codePointCount(0, title.length) > 120) fail("invalid title")
        chat(thread(p)).title = title
        result.put("title", title)
      }
      "sessions.archive", "sessions.unarchive" -> chat(thread(p), false).archived = method == "sessions.archive"
      "claude.archive" -> chat(thread(p), true).archived = p.optBoolean("archived", true)
      "chat.send", "chat.queue", "claude.send", "claude.queue.afterRelease" -> {
        val chat = chat(thread(p), method.startsWith("claude"))
        if (chat.archived) fail("this chat is archived")
        val files = uploadsOf(p, chat)
        if (text.isBlank() && files.isEmpty()) fail("empty message")
        if (method == "chat.send" && (chat.active != null || chat.queue.isNotEmpty())) fail("a turn is running; queue the message")
        if (chat.held == null && chat.active == null && chat.queue.isEmpty()) result.put("turn", startTurn(chat, text, files).id)
        else Queued(hex(8), text, files, method == "claude.queue.afterRelease").also { chat.queue += it; result.put("queued", it.id) }
      }
      "chat.queue.cancel", "claude.queue.cancel" -> {
        val chat = chat(thread(p))
        val id = p.optString("item").ifBlank { p.optString("queued").ifBlank { p.optString("id") } }
        if (!chat.queue.removeIf { it.id == id }) fail("queued message not found")
      }
      "chat.queue.steer" -> {
        val chat = chat(thread(p), false)
        val id = p.optString("item").ifBlank { p.optString("queued").ifBlank { p.optString("id") } }
        val queued = chat.queue.firstOrNull { it.id == id } ?: fail("queued message not found")
        steer(chat, queued.text, queued.uploads)
        chat.queue.remove(queued)
      }
      "chat.steer" -> steer(chat(thread(p), false), text, uploadsOf(p, chat(thread(p))))
      "claude.queue.pause", "claude.pause" -> chat(thread(p), true).let { it.paused = p.optBoolean("paused", true); if (!it.paused) next(it) }
      "chat.stop", "claude.stop" -> stop(chat(thread(p)))
      "chat.approve" -> approve(chat(thread(p), false), p.optString("requestId").ifBlank { p.optString("request") }, p.optString("decision"))
      "claude.permission.respond" -> {
        val decision = p.optString("decision").ifBlank { if (p.optBoolean("allow")) "accept" else "decline" }
        approve(chat(thread(p), true), p.optString("requestId").ifBlank { p.optString("request") }, decision)
      }
      "chat.question.respond", "claude.question.respond" -> answer(chat(thread(p)), p)
      "chat.goal" -> goal(chat(thread(p), false), p)
      "chat.settings", "claude.settings" -> {
        val chat = chat(thread(p))
        val values = p.optJSONObject("settings") ?: p.optJSONObject("preferences") ?: p
        listOf("model", "effort", "permission", "mode", "speed").forEach { k -> values.optString(k).ifBlank { null }?.let { chat.settings.put(k, it) } }
      }
      "chat.notifications" -> chat(thread(p), false).notify = p.optBoolean("enabled")
      "chat.compact" -> chat(thread(p), false).let { if (it.active != null) fail("a turn is running"); it.turns.lastOrNull()?.notes?.add("compacted") }
      "claude.desktop.send", "claude.peer.send", "claude.desktop.model" -> {
        val chat = chat(thread(p), true)
        val route = method.split('.')[1]
        if (chat.target(route).isEmpty() || (route == "peer" && p.optString("target") != chat.target(route))) fail("no $route Claude session is attached to this gateway")
        if (method == "claude.desktop.model") chat.settings.put("model", p.optString("model").ifBlank { fail("model required") })
        else if (text.isBlank()) fail("empty message") else if (chat.active != null) fail("the desktop session is busy")
        else startTurn(chat, text, emptyList()).let { result.put("turn", it.id); if (route == "peer") { it.inbox = hex(8); result.put("status", "inbox").put("messageId", it.inbox) } }
      }
      else -> fail("unknown method")
    }
    chats.firstOrNull { it.id == result.optString("thread") }?.let(::changed)
  }

  private fun uploadsOf(p: JSONObject, chat: Chat): List<Upload> {
    val ids = p.optJSONArray("attachments") ?: p.optJSONArray("files") ?: JSONArray()
    return (0 until ids.length()).map { i ->
      val id = ids.optJSONObject(i)?.optString("id") ?: ids.optString(i)
      uploads[id]?.takeIf { it.thread == chat.id } ?: fail("unknown attachment")
    }
  }

  // ---------------------------------------------------------------- stand-in agent
  private fun startTurn(chat: Chat, text: String, files: List<Upload>): Turn {
    chat.turnCounter += 1
    val turn = Turn(if (chat.claude) "${chat.turnCounter}" else "turn-${chat.turnCounter}-${hex(4)}")
    turn.items += Item("user-1", "userMessage", text, uploads = files)
    chat.turns += turn
    chat.updated = now()
    val lower = text.lowercase()
    val steps = ArrayDeque<() -> Boolean>()
    steps += { turn.items += Item("reasoning-1", "reasoning", "Reading the request: ${text.split(Regex("\\s+")).count { it.isNotBlank() }} words, ${files.size} attachments."); true }
    if ("approve" in lower) steps += { requestApproval(chat, turn, text); false }
    if ("question" in lower) steps += { askQuestion(chat, turn); false }
    steps += {
      turn.reply = composeReply(chat, turn, text, files)
      turn.items += Item("agent-1", "agentMessage", turn.reply.take(turn.reply.length / 3), "inProgress"); true
    }
    steps += { turn.items.last().let { it.text = turn.reply.take(turn.reply.length * 2 / 3); it.revision++ }; true }
    steps += { turn.items.last().let { it.text = turn.reply; it.status = "completed"; it.revision++ }; true }
    steps += { finish(chat, turn, "completed"); if ("goal:" in lower) chat.goal = json("objective" to text.substringAfter("goal:").trim().take(200), "status" to "active"); true }
    chat.run = Run(turn, steps)
    advance(chat)
    return turn
  }

  private fun composeReply(chat: Chat, turn: Turn, text: String, files: List<Upload>): String = buildString {
    append("Done: ").append(text.trim().ifBlank { "(attachments only)" })
    turn.items.filter { it.type == "userMessage" }.drop(1).forEach { append("\nSteered: ").append(it.text) }
    turn.notes.forEach { append('\n').append(it) }
    (turn.items.flatMap { it.uploads } + files).distinctBy { it.id }.forEach { append("\nReceived ${it.name} (${it.bytes.size} bytes)") }
    append("\nThis is turn ${chat.turnCounter} in ${chat.project.name}.")
    if ("long" in text.lowercase()) repeat(200) { append("\nLine $it of the long reply for ${chat.title}.") }
  }

  private fun advance(chat: Chat, run: Run? = chat.run) {
    run ?: return
    timer.schedule({
      synchronized(lock) {
        if (chat.run !== run || run.turn.status != "inProgress") return@synchronized
        val step = run.steps.removeFirstOrNull() ?: return@synchronized
        val goOn = step()
        changed(chat)
        if (goOn) advance(chat, run)
      }
    }, stepMillis, TimeUnit.MILLISECONDS)
  }

  private fun requestApproval(chat: Chat, turn: Turn, text: String) {
    val command = "echo " + text.replace(Regex("[^A-Za-z0-9 ]"), "").trim().take(60)
    turn.items += Item("command-1", "commandExecution", "", "inProgress", command)
    val id = hex(8)
    chat.requests += if (chat.claude) json("id" to id, "tool" to "Bash", "description" to command, "turn" to turn.id.toLong(), "canAllow" to true)
    else json("id" to id, "method" to "item/commandExecution/requestApproval", "turn" to turn.id, "params" to json("threadId" to chat.id,
      "turnId" to turn.id, "itemId" to "command-1", "command" to command, "cwd" to chat.project.dir.path,
      "reason" to "The stand-in agent wants to run a shell command.", "availableDecisions" to JSONArray(listOf("accept", "acceptForSession", "decline", "cancel"))))
    notify(chat, "approval")
  }

  private fun askQuestion(chat: Chat, turn: Turn) {
    chat.questions += json("id" to hex(8), "turn" to if (chat.claude) turn.id.toLong() else turn.id, "questions" to JSONArray(listOf(
      json("id" to "direction", "header" to "Direction", "question" to "Which way should the agent continue?", "multiSelect" to false,
        "allowOther" to true, "options" to JSONArray(listOf(json("label" to "Continue", "description" to "Keep going as planned"),
          json("label" to "Simplify", "description" to "Take the shorter path")))))))
    notify(chat, "approval")
  }

  private fun approve(chat: Chat, id: String, decision: String) {
    val request = chat.requests.firstOrNull { it.optString("id") == id } ?: fail("approval request not found")
    if (decision !in listOf("accept", "acceptForSession", "decline", "cancel")) fail("invalid decision")
    chat.requests.remove(request)
    val turn = chat.active ?: return
    val item = turn.items.lastOrNull { it.type == "commandExecution" }
    if (decision.startsWith("accept")) {
      item?.apply { text = command.removePrefix("echo "); status = "completed"; revision++ }
      turn.notes += "Command approved and run: ${item?.command}"
    } else {
      item?.apply { status = "declined"; revision++ }
      turn.notes += "Command declined."
    }
    if (decision == "cancel") stop(chat) else advance(chat)
  }

  private fun answer(chat: Chat, p: JSONObject) {
    val id = p.optString("requestId").ifBlank { p.optString("request").ifBlank { p.optString("id") } }
    val request = chat.questions.firstOrNull { it.optString("id") == id } ?: fail("question not found")
    val answers = p.optJSONObject("answers")?.let { if (it.has("answers") && it.opt("answers") is JSONObject) it.getJSONObject("answers") else it }
      ?: p.optJSONObject("response")?.optJSONObject("answers") ?: p.optJSONObject("decision")?.optJSONObject("answers") ?: fail("answers required")
    val picked = request.optJSONArray("questions").objectList().map { question ->
      val list = answers.optJSONObject(question.optString("id"))?.optJSONArray("answers") ?: fail("question ${question.optString("id")} unanswered")
      val values = (0 until list.length()).map { list.optString(it) }.filter { it.isNotBlank() }
      val labels = question.optJSONArray("options").objectList().map { it.optString("label") }
      if (values.isEmpty() || (!question.optBoolean("multiSelect") && values.size != 1)) fail("invalid answer")
      if (!question.optBoolean("allowOther") && values.any { it !in labels }) fail("invalid answer")
      "${question.optString("question")} → ${values.joinToString(", ")}"
    }
    chat.questions.remove(request)
    chat.active?.let { it.notes += "Answered: " + picked.joinToString("; "); advance(chat) }
  }

  private fun steer(chat: Chat, text: String, files: List<Upload>) {
    val turn = chat.active ?: fail("no running turn to steer")
    if (text.isBlank() && files.isEmpty()) fail("empty message")
    turn.items.add(turn.items.indexOfLast { it.type == "userMessage" } + 1, Item("user-${turn.items.count { it.type == "userMessage" } + 1}", "userMessage", text, uploads = files))
  }

  private fun stop(chat: Chat) {
    val turn = chat.active ?: fail("no running turn")
    turn.items.filter { it.status == "inProgress" }.forEach { it.status = "interrupted"; it.revision++ }
    chat.requests.clear(); chat.questions.clear()
    finish(chat, turn, "interrupted")
  }

  private fun finish(chat: Chat, turn: Turn, status: String) {
    turn.status = status
    turn.completed = now()
    chat.run = null
    chat.updated = now()
    chat.unread = true
    chat.readToken = hex(32)
    usage += chat.claude to now()
    if (status == "completed") notify(chat, "complete")
    next(chat)
  }

  private fun next(chat: Chat) {
    if (chat.active != null || chat.paused || chat.held != null) return
    val queued = chat.queue.removeFirstOrNull() ?: return
    startTurn(chat, queued.text, queued.uploads)
  }

  private fun goal(chat: Chat, p: JSONObject) {
    val action = p.optString("action").ifBlank { p.optString("goal") }
    val goal = chat.goal
    when (action) {
      "set", "create" -> chat.goal = json("objective" to p.optString("objective").trim().ifBlank { fail("objective required") }, "status" to "active")
      "pause" -> if (goal?.optString("status") == "active") goal.put("status", "paused") else fail("no active goal")
      "resume" -> if (goal?.optString("status") == "paused") goal.put("status", "active") else fail("no paused goal")
      "clear" -> if (goal != null) chat.goal = null else fail("no goal")
      else -> fail("invalid goal action")
    }
  }

  private fun notify(chat: Chat, kind: String) {
    // Task notifications open a Codex chat on the phone, so only Codex chats raise them.
    if (!chat.notify || chat.claude) return
    val event = json("id" to hex(32), "kind" to kind, "thread" to chat.id, "title" to chat.title.take(640), "provider" to if (chat.claude) "claude" else "codex", "at" to now())
    notifications += event
    while (notifications.size > 256) notifications.removeAt(0)
    conns.filter { it.notifications }.forEach { it.send("notification", event) }
  }

  private fun subscribeNotifications(conn: Conn, cursor: String): JSONObject {
    conn.notifications = true
    val index = notifications.indexOfFirst { it.optString("id") == cursor }
    val gap = cursor.isNotBlank() && index < 0
    val events = when {
      cursor.isBlank() -> emptyList()
      gap -> notifications.toList()
      else -> notifications.drop(index + 1)
    }
    return json("events" to JSONArray(events), "cursor" to (notifications.lastOrNull()?.optString("id") ?: cursor), "gap" to gap)
  }

  // ---------------------------------------------------------------- reads
  private fun project(name: String): Project {
    val id = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "project" } + "-" + hex(2)
    val dir = File(root, id).apply { mkdirs() }
    File(dir, "README.md").writeText("# $name\n\nA project of the SelsaLio gateway stand-in.\n\n- item one\n- item two\n")
    File(dir, "src").mkdirs()
    File(dir, "src/Main.kt").writeText("package demo\n\nfun main() {\n  val greeting = \"Hello from $name\"\n  println(greeting)\n}\n")
    File(dir, "notes").mkdirs()
    repeat(60) { File(dir, "notes/note-%02d.txt".format(it)).writeText("Note $it of $name\n") }
    return Project(id, name, dir, now()).also { projects += it }
  }

  private fun sessionList(p: JSONObject, claude: Boolean): JSONObject {
    val search = p.optString("search").trim()
    val limit = p.optInt("limit", 100).coerceIn(1, 500)
    val archived = p.optBoolean("archived")
    val matches = chats.filter { chat ->
      chat.claude == claude && (claude || chat.archived == archived) &&
        (p.optString("project").isBlank() || chat.project.id == p.optString("project")) &&
        (!p.optBoolean("unread") || chat.unread) &&
        (search.isBlank() || chat.title.contains(search, true) || chat.project.name.contains(search, true) ||
          chat.turns.any { t -> t.items.any { it.text.contains(search, true) } })
    }.sortedByDescending { it.updated }
    val offset = p.optInt("offset").coerceAtLeast(0)
    val page = matches.drop(offset).take(limit)
    return json("sessions" to JSONArray(page.map { if (claude) claudeSession(it) else codexSession(it) }),
      "projects" to JSONArray(projects.map { json("id" to it.id, "name" to it.name, "path" to it.dir.path, "updated" to it.updated) }),
      "hasMore" to (offset + page.size < matches.size), "total" to matches.size, "available" to true)
  }

  private fun status(chat: Chat) = when {
    chat.requests.isNotEmpty() || chat.questions.isNotEmpty() -> "waiting"
    chat.active != null -> "running"
    else -> chat.turns.lastOrNull()?.status?.let { if (it == "completed") "completed" else it } ?: "idle"
  }

  private fun codexSession(chat: Chat) = json("id" to chat.id, "title" to chat.title, "projectId" to chat.project.id, "projectName" to chat.project.name,
    "cwd" to chat.project.dir.path, "updated" to chat.updated, "status" to status(chat), "unread" to chat.unread, "archived" to chat.archived)

  private fun claudeSession(chat: Chat) = json("id" to chat.id, "title" to chat.title, "project" to chat.project.id, "projectName" to chat.project.name,
    "cwd" to chat.project.dir.path, "updated" to chat.updated, "status" to status(chat), "unread" to chat.unread,
    "preferences" to claudePreferences(chat))

  private fun claudePreferences(chat: Chat) = json("model" to chat.settings.optString("model"), "effort" to chat.settings.optString("effort"),
    "permission" to chat.settings.optString("permission"), "archived" to chat.archived)

  private fun catalog() = json("models" to JSONArray(listOf("gpt-5-codex", "gpt-5").map { model ->
    json("id" to model, "model" to model, "displayName" to model.uppercase(), "isDefault" to (model == "gpt-5-codex"),
      "supportedEffortLevels" to JSONArray(listOf("minimal", "low", "medium", "high").map { json("reasoningEffort" to it, "effort" to it) }),
      "speedTiers" to JSONArray(listOf("fast")))
  }), "skills" to JSONArray(listOf(json("name" to "review", "description" to "Review the change"), json("name" to "test", "description" to "Run the tests"))))

  private fun itemJson(item: Item, full: Boolean): JSONObject {
    val limit = 4_000
    val truncated = !full && item.text.length > limit
    val text = if (truncated) item.text.take(limit) else item.text
    return json("id" to item.id, "type" to item.type, "status" to item.status, "bodyRevision" to "r${item.revision}", "truncated" to truncated, "deferred" to truncated,
      "images" to JSONArray(item.uploads.filter { it.image }.map { json("id" to it.id, "name" to it.name) }),
      "files" to JSONArray(item.uploads.filterNot { it.image }.map { json("id" to it.id, "name" to it.name, "kind" to it.kind) })).also {
      when (item.type) {
        "reasoning" -> it.put("summary", JSONArray(listOf(text)))
        "commandExecution" -> it.put("command", item.command).put("aggregatedOutput", text)
        else -> it.put("text", text)
      }
    }
  }

  private fun turnJson(turn: Turn) = json("id" to turn.id, "turnId" to turn.id, "status" to turn.status, "turnStartedAtMs" to turn.started,
    "turnCompletedAtMs" to turn.completed.takeIf { it > 0 }, "durationMs" to turn.completed.takeIf { it > 0 }?.let { it - turn.started },
    "items" to JSONArray(turn.items.map { itemJson(it, false) }))

  private fun contextTokens(chat: Chat) = chat.turns.sumOf { t -> t.items.sumOf { it.text.length / 4 + 10 } }

  private fun codexSnapshot(chat: Chat): JSONObject {
    val sandbox = when (chat.settings.optString("permission")) { "read-only" -> "read-only"; "full" -> "danger-full-access"; else -> "workspace-write" }
    return json("id" to chat.id, "title" to chat.title, "archived" to chat.archived, "historyTotal" to chat.turns.size,
      "turns" to JSONArray(chat.turns.takeLast(20).map(::turnJson)), "hasUnreadTurn" to chat.unread, "readSyncAvailable" to true,
      "queueAvailable" to true, "queue" to JSONArray(chat.queue.map { json("id" to it.id, "text" to it.text, "status" to "queued", "attachments" to it.uploads.size) }),
      "requests" to JSONArray(chat.requests), "questionRequests" to JSONArray(chat.questions), "threadGoal" to chat.goal,
      "threadRuntimeStatus" to json("type" to if (chat.active != null) "active" else "idle"), "observedAtMs" to chat.updated,
      "latestModel" to chat.settings.optString("model"), "latestReasoningEffort" to chat.settings.optString("effort"),
      "latestThreadSettings" to json("model" to chat.settings.optString("model"), "effort" to chat.settings.optString("effort"),
        "sandboxPolicy" to json("type" to sandbox), "approvalsReviewer" to if (chat.settings.optString("permission") == "auto-review") "auto_review" else "user",
        "serviceTier" to if (chat.settings.optString("speed") == "fast") "priority" else "standard"),
      "latestCollaborationMode" to json("mode" to chat.settings.optString("mode")),
      "notificationPreference" to json("available" to true, "enabled" to chat.notify),
      "latestTokenUsageInfo" to json("last" to json("inputTokens" to contextTokens(chat)), "modelContextWindow" to 200_000),
      "project" to json("id" to chat.project.id, "name" to chat.project.name, "cwd" to chat.project.dir.path))
  }

  private fun claudeSnapshot(chat: Chat): JSONObject {
    val active = chat.active
    return json("id" to chat.id, "title" to chat.title, "queuePaused" to chat.paused, "canQueueAfterRelease" to (chat.held == ""),
      "readOnly" to if (chat.held != null) "Open in the Claude desktop app on the computer" else "",
      "lastModel" to chat.settings.optString("model").takeIf { it.startsWith("claude") }.orEmpty(), "peerTarget" to chat.target("peer"), "desktopTarget" to chat.target("desktop"),
      "preferences" to claudePreferences(chat),
      "queue" to JSONArray(chat.queue.map { json("id" to it.id, "text" to it.text, "afterRelease" to it.afterRelease) }),
      "runtime" to active?.let { json("turn" to it.id.toLong(), "model" to chat.settings.optString("model"), "permissionMode" to chat.settings.optString("permission")) },
      "permissionRequests" to JSONArray(chat.requests), "questionRequests" to JSONArray(chat.questions),
      "turns" to JSONArray(chat.turns.takeLast(12).map { turn ->
        json("id" to turn.id.toLong(), "prompt" to turn.items.first().text, "text" to turn.items.first().text, "reply" to turn.reply, "status" to if (turn.status == "inProgress") "running" else turn.status,
          "startedAt" to turn.started, "source" to "peer".takeIf { turn.inbox != "" }, "messageId" to turn.inbox.ifBlank { null }, "messages" to JSONArray(turn.items.drop(1).flatMap { item ->
            when (item.type) {
              "reasoning" -> listOf(json("role" to "thinking", "text" to item.text))
              "commandExecution" -> listOfNotNull(json("role" to "tool_use", "name" to "Bash", "input" to json("command" to item.command)),
                if (item.status == "inProgress") null else json("role" to "tool_result", "toolName" to "Bash", "content" to item.text, "isError" to (item.status != "completed")))
              "userMessage" -> listOf(json("role" to "user", "content" to item.text))
              else -> listOf(json("role" to "assistant", "content" to item.text))
            }
          }))
      }))
  }

  private fun chatData(chat: Chat, sub: Sub) = json("id" to chat.id, "streamID" to sub.streamID, "sequence" to chat.sequence, "connected" to true,
    "readToken" to chat.readToken, "archived" to chat.archived, "title" to chat.title, "nativeSyncedAtMs" to chat.updated, "snapshot" to codexSnapshot(chat))

  private fun subscribe(conn: Conn, chat: Chat, stream: String): JSONObject {
    val sub = Sub(stream)
    conn.subs.clear()
    conn.subs[chat.id] = sub
    timer.execute { synchronized(lock) { if (conn.subs[chat.id] === sub) push(conn, chat, sub) } }
    return json("id" to chat.id, "thread" to chat.id, "streamID" to sub.streamID, "title" to chat.title, "archived" to chat.archived)
  }

  /** Sends the subscriber either the first chat.state or a chat.delta holding the operations from its last data. */
  private fun push(conn: Conn, chat: Chat, sub: Sub) {
    val data = chatData(chat, sub)
    val last = sub.last
    if (last == null) {
      sub.revision = 1
      conn.send("chat.state", JSONObject(data.toString()).put("streamRevision", sub.revision))
    } else {
      val ops = mutableListOf<JSONObject>()
      diff(emptyList(), last, data, ops)
      if (ops.isEmpty()) return
      conn.send("chat.delta", json("id" to chat.id, "streamID" to sub.streamID, "base" to sub.revision, "streamRevision" to sub.revision + 1, "ops" to JSONArray(ops)))
      sub.revision += 1
    }
    sub.last = JSONObject(data.toString())
  }

  private fun diff(path: List<String>, old: Any?, new: Any?, ops: MutableList<JSONObject>) {
    fun op(name: String, value: Any? = null) { ops += json("op" to name, "path" to JSONArray(path), "value" to value) }
    when {
      old is JSONObject && new is JSONObject -> {
        old.keys().asSequence().toList().filter { !new.has(it) }.forEach { ops += json("op" to "remove", "path" to JSONArray(path + it)) }
        new.keys().forEach { diff(path + it, old.opt(it), new.opt(it), ops) }
      }
      old is JSONArray && new is JSONArray -> {
        if (new.length() < old.length()) op("resize", new.length())
        for (i in 0 until new.length()) diff(path + "$i", if (i < old.length()) old.opt(i) else null, new.opt(i), ops)
      }
      old is String && new is String && new.length > old.length && new.startsWith(old) -> op("append", new.substring(old.length))
      old is Number && new is Number && old.toDouble() == new.toDouble() -> Unit
      old != null && old == new -> Unit
      else -> op("set", new)
    }
  }

  /** Publishes a chat's change to its subscribers and session lists. */
  private fun changed(chat: Chat) {
    chat.sequence += 1
    for (conn in conns) {
      conn.subs[chat.id]?.let { push(conn, chat, it) }
      if (chat.id in conn.claude) conn.send("claude.state", claudeSnapshot(chat).put("replace", true))
    }
    val session = (if (chat.claude) claudeSession(chat) else codexSession(chat)).apply { remove("updated") }.toString()
    if (listed.put(chat.id, session) != session) conns.forEach { it.send(if (chat.claude) "claude.sessions.changed" else "sessions.changed", json("thread" to chat.id)) }
  }

  private fun history(chat: Chat, p: JSONObject): JSONObject {
    val total = chat.turns.size
    val limit = p.optInt("limit", 20).coerceIn(1, 100)
    val target = p.optString("turn").ifBlank { null }?.let { id -> chat.turns.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: fail("invalid thread or turn id") }
    val offset = when {
      target != null -> (target - limit / 2).coerceIn(0, (total - limit).coerceAtLeast(0))
      p.has("offset") && !p.isNull("offset") -> p.optInt("offset").coerceIn(0, total)
      else -> (total - limit).coerceAtLeast(0)
    }
    val page = chat.turns.drop(offset).take(limit)
    return json("thread" to chat.id, "offset" to offset, "limit" to limit, "total" to total, "nextOffset" to offset + page.size,
      "hasMore" to (offset + page.size < total), "turn" to p.optString("turn"), "item" to p.optString("item"),
      "turns" to JSONArray(page.map(::turnJson)))
  }

  private fun itemDetail(chat: Chat, p: JSONObject): JSONObject {
    val turn = chat.turns.firstOrNull { it.id == p.optString("turn") } ?: fail("invalid thread or turn id")
    val item = turn.items.firstOrNull { it.id == p.optString("item") } ?: fail("item not found")
    return itemJson(item, true).put("text", item.text).put("turn", turn.id).put("thread", chat.id)
  }

  private fun turnOutput(chat: Chat, p: JSONObject): JSONObject {
    val turn = chat.turns.firstOrNull { it.id == p.optString("turn") } ?: fail("invalid thread or turn id")
    val tokens = turn.items.filter { it.type == "agentMessage" }.sumOf { it.text.length / 4 + 1 }
    return json("thread" to chat.id, "turn" to turn.id, "available" to true, "outputTokens" to tokens,
      "elapsedMs" to ((if (turn.completed > 0) turn.completed else now()) - turn.started).coerceAtLeast(1))
  }

  private fun markRead(chat: Chat, p: JSONObject): JSONObject {
    val token = p.optString("readToken").ifBlank { p.optString("token") }
    if (token != chat.readToken) fail("stale read token")
    chat.unread = false
    changed(chat)
    return json("thread" to chat.id, "hasUnreadTurn" to false)
  }

  private fun workspace(p: JSONObject): JSONObject {
    val project = chats.firstOrNull { it.id == thread(p) }?.project ?: projects.firstOrNull { it.id == p.optString("project") } ?: projects.first()
    val base = project.dir.canonicalFile
    val raw = p.optString("path").trim()
    val file = (if (File(raw).isAbsolute) File(raw) else File(base, raw)).canonicalFile
    if (!file.path.startsWith(base.path)) fail("path outside the workspace")
    if (!file.exists()) fail("no such file or directory")
    val relative = file.relativeTo(base).path
    if (file.isDirectory) {
      val offset = p.optInt("offset").coerceAtLeast(0)
      val all = file.listFiles().orEmpty().sortedWith(compareBy<File>({ !it.isDirectory }, { it.name }))
      val page = all.drop(offset).take(50)
      return json("kind" to "directory", "name" to file.name, "path" to file.path, "relativePath" to relative, "offset" to offset,
        "total" to all.size, "hasMore" to (offset + page.size < all.size), "nextOffset" to offset + page.size,
        "entries" to JSONArray(page.map { json("name" to it.name, "path" to it.path, "kind" to if (it.isDirectory) "directory" else "file", "size" to it.length()) }))
    }
    val bytes = file.readBytes()
    val truncated = bytes.size > 256 * 1024
    return json("kind" to "file", "name" to file.name, "path" to file.path, "relativePath" to relative, "size" to bytes.size,
      "text" to String(bytes.copyOf(minOf(bytes.size, 256 * 1024))), "truncated" to truncated, "line" to p.optInt("line", p.optInt("offset")))
  }

  private fun accountUsage(p: JSONObject): JSONObject {
    val claude = p.optBoolean("claude") || p.optString("provider") == "claude"
    fun window(label: String, minutes: Long, perTurn: Double): JSONObject {
      val since = now() - minutes * 60_000
      val used = usage.filter { it.first == claude && it.second >= since }
      return json("label" to label, "windowDurationMins" to minutes, "usedPercent" to minOf(100.0, used.size * perTurn),
        "resetsAt" to ((used.firstOrNull()?.second ?: now()) + minutes * 60_000) / 1000)
    }
    val windows = JSONArray(listOf(window("", 300, 2.0), window("", 10_080, 0.25)))
    return json("provider" to if (claude) "claude" else "codex", "windows" to windows, "data" to windows)
  }

  // ---------------------------------------------------------------- lifecycle
  private fun seed() {
    val demo = project("Demo")
    project("Website")
    listOf("Welcome" to "Say hello", "Build fix" to "Fix the build").forEachIndexed { index, (title, text) ->
      val chat = Chat("019a" + hex(14), false, title, demo)
      chats += chat
      chat.turnCounter = 1
      val turn = Turn("turn-1-${hex(4)}").apply {
        items += Item("user-1", "userMessage", text)
        items += Item("agent-1", "agentMessage", "Done: $text\nThis is turn 1 in ${demo.name}.")
        status = "completed"; completed = started + 1_500 + index
      }
      chat.turns += turn
      chat.updated = now() - (index + 1) * 60_000L
    }
    chats += Chat(hex(16), true, "Claude notes", demo).apply { updated = now() - 120_000 }
  }

  /** The computer's own user runs a Codex task in the chat titled [title]; returns once it completed or waits for approval. */
  fun task(title: String, text: String) {
    val chat = synchronized(lock) { chats.first { it.title == title && !it.claude }.also { startTurn(it, text, emptyList()) } }
    val end = now() + 15_000
    while (synchronized(lock) { chat.active != null && chat.requests.isEmpty() } && now() < end) Thread.sleep(20)
  }

  override fun close() {
    synchronized(lock) { conns.toList().forEach { it.socket?.close(1001, "gateway stopped"); it.heartbeat?.cancel(false) } }
    timer.shutdownNow()
    runCatching { server.shutdown() }
  }

  companion object {
    val CAPABILITIES = listOf("notifications.subscribe", "chat.steer", "chat.queue.steer", "projects.create", "workspace.open", "chat.questions",
      "account.usage", "chat.turnOutput", "sessions.create.title", "chat.read", "claude", "claude.tools", "claude.settings",
      "claude.queue.afterRelease", "claude.permissions", "claude.questions")
    private val CLAUDE_MODELS = listOf("" to "Default", "claude-sonnet-4-5" to "Sonnet 4.5", "claude-opus-4-1" to "Opus 4.1")

    /**
     * The gateway's certificate, valid for 127.0.0.1 and localhost. It is kept in target/gateway-certificate.pem and reused
     * while it is valid and names every host, so separate runs (and Robolectric sandboxes) trust one certificate.
     */
    val certificate: HeldCertificate by lazy {
      // The update site stand-in (stubs/update/UpdateSite.kt) serves UPDATE_HOSTS with the same certificate.
      val names = listOf("127.0.0.1", "localhost") + UPDATE_HOSTS
      val file = File("target", "gateway-certificate.pem")
      runCatching { HeldCertificate.decode(file.readText()) }.getOrNull()?.takeIf { held ->
        val sans = held.certificate.subjectAlternativeNames.orEmpty().map { it[1].toString() }
        held.certificate.notAfter.time > now() + 86_400_000L && names.all { it in sans }
      } ?: HeldCertificate.Builder().commonName("SelsaLio gateway stand-in").duration(30, TimeUnit.DAYS)
        .apply { names.forEach { addSubjectAlternativeName(it) } }.build().also { held ->
          runCatching { file.parentFile.mkdirs(); file.writeText(held.certificatePem() + held.privateKeyPkcs8Pem()) }
        }
    }

    /** Writes a PKCS12 trust store holding the certificate and points the JVM's default trust at it. */
    fun trust(dir: File = File("target")): File {
      dir.mkdirs()
      val file = File(dir, "gateway-truststore.p12")
      val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("selsalio-gateway", certificate.certificate) }
      file.outputStream().use { store.store(it, "changeit".toCharArray()) }
      System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
      return file
    }

    /** Starts a gateway on 127.0.0.1 (port 0 = any) with one account and seeded projects and chats. */
    fun start(account: String = "phone", password: String = "secret-pass", port: Int = 0, root: File? = null, stepMillis: Long = 120): Gateway {
      val dir = root ?: kotlin.io.path.createTempDirectory("selsalio-gateway").toFile()
      val gateway = Gateway(mapOf(account to password), dir, stepMillis)
      synchronized(gateway.lock) { gateway.seed() }
      gateway.server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
      gateway.server.dispatcher = gateway.dispatcher
      gateway.server.start(InetAddress.getByName("127.0.0.1"), port)
      return gateway
    }

    @JvmStatic
    fun main(args: Array<String>) {
      val options = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0].removePrefix("--") to it[1] }
      val store = trust(File(options["truststore-dir"] ?: "target"))
      val gateway = start(options["account"] ?: "phone", options["password"] ?: "secret-pass", options["port"]?.toInt() ?: 8443)
      println("SelsaLio gateway stand-in at ${gateway.origin}")
      println("account: ${gateway.account}  password: ${gateway.password}")
      println("trust store: ${store.absolutePath} (password changeit; run the app's JVM with -Djavax.net.ssl.trustStore=${store.absolutePath} -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12)")
      Runtime.getRuntime().addShutdownHook(Thread { gateway.close() })
      Thread.currentThread().join()
    }
  }
}

/** JUnit rule for tests: trusts the gateway's certificate (before the app builds its OkHttpClient) and runs one gateway per test. */
class GatewayRule(private val account: String = "phone", private val password: String = "secret-pass", private val stepMillis: Long = 60) :
  org.junit.rules.ExternalResource() {
  lateinit var gateway: Gateway
    private set
  val origin: String get() = gateway.origin

  override fun before() {
    Gateway.trust()
    gateway = Gateway.start(account, password, stepMillis = stepMillis)
  }

  override fun after() = gateway.close()
}
