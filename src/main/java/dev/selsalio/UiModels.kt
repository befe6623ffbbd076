/*
 * Pure helpers that turn gateway JSON snapshots, approval requests and the ViewState into screen
 * labels, allowed decisions and derived state for the chat UI. Most reads use org.json opt
 * accessors, so absent keys fall back to blanks, zeros or defaults. History is treated as a
 * window: extendHistory merges each loaded page into it, historyDisplay folds the snapshot's
 * latest turns into a finished page, and renderConversationData splits the result into visible
 * rows, reasoning, commands and timings. State transitions such as computerConnectionState,
 * withSessionTitle and sentMessageState return ViewState copies. Session control values read by
 * sessionControlValues feed newChatDefaults.
 */
package dev.selsalio

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks the last turn whose status is "inProgress", preferring its turnId and falling back to id;
 * the result is an empty string when no such turn is found.
 */
internal fun activeTurnId(snapshot: JSONObject?): String =
    snapshot?.optJSONArray("turns").objects().lastOrNull { it.optString("status") == "inProgress" }?.let { it.optString("turnId").ifBlank { it.optString("id") } }.orEmpty()

/**
 * Both states must name the same non-null computer and the same non-null thread, so two states
 * that both lack a thread never match.
 */
internal fun composerSourceMatches(source: ViewState, current: ViewState): Boolean = source.current != null && source.current == current.current && source.thread != null && source.thread == current.thread

/**
 * Returns the index of the user ("You") message in the question's turn, or -1 if there is none.
 */
internal fun questionMessageIndex(question: JSONObject, messages: List<Message>): Int {
    val turn = question.optString("turn")
    val item = question.optString("item")
    // With a non-blank item, the message id must be "turn:item"; for example, turn "t1" and item
    // "i2" match only id "t1:i2".
    return messages.indexOfFirst { it.role == "You" && it.turn == turn && (item.isBlank() || it.id == "$turn:$item") }
}

/**
 * Order matters: a missing computer is checked first, so a logged-out state never reports
 * connected, and a live connection outranks the reconnecting flag.
 */
internal fun gatewayConnectionLabel(state: ViewState): String = tr(
    when {
        state.current == null -> "未登录"
        state.connected -> "网关已连接"
        state.reconnecting -> "正在重连网关"
        // Matches any status text that contains "Connecting".
        state.status.contains("Connecting") -> "正在连接网关"
        else -> "网关未连接"
    }
)

/**
 * The archived flag outranks every other case, and "sendable" is reached only after the offline,
 * cached and pending cases have been ruled out.
 */
internal fun conversationConnectionLabel(state: ViewState): String = tr(
    when {
        state.threadArchived -> "已归档·只读"
        // The gateway is up but the desktop is not, and an issue has been recorded, so sending is
        // blocked.
        state.connected && !state.desktopConnected && state.chatConnectionIssue != null -> "会话暂不可发送"
        // Cached data shown with a snapshot or a history page counts as offline read-only even
        // while connected.
        !state.connected || (state.cached && (state.snapshot != null || state.historyPage != null)) -> "离线只读"
        pendingFor(state, state.thread) != null -> "操作待核对"
        state.desktopConnected && state.snapshot != null -> "可发送"
        else -> "正在同步会话"
    }
)

/**
 * Uses the recorded issue text, or else a default note that no writable live state has arrived yet
 * and resubscribing is possible.
 */
internal fun codexConnectionReason(state: ViewState): String =
    state.chatConnectionIssue ?: "尚未收到此会话可写的实时状态，可重新订阅。"

/**
 * The conversation part is appended, after " · ", only while a thread is open.
 */
internal fun currentConnectionLabel(state: ViewState): String =
    gatewayConnectionLabel(state) + if (state.thread != null) " · ${conversationConnectionLabel(state)}" else ""

/**
 * Treats the timestamp as epoch milliseconds; zero or a negative value gives the "unknown" label.
 * The pattern leaves out the year and follows the device's default locale.
 */
internal fun nativeSyncLabel(timestamp: Long): String =
    if (timestamp > 0) tr("最近原桌面同步：{0}", SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timestamp)))
    else tr("原桌面同步时间未知")
/**
 * Collapses every whitespace run to one space and caps the result at 160 characters: for example,
 * a 200-character text becomes 159 characters plus "…".
 */
internal fun conciseNotice(value: String): String =
    value.trim().replace(Regex("\\s+"), " ").let { text ->
        if (text.length > 160) text.take(159) + "…" else text
    }

/**
 * Bounds text by line count, characters per line and total characters, and reports whether
 * anything was dropped.
 */
internal fun contentPreview(
    text: String,
    maxChars: Int = 64_000,
    maxLines: Int = 400,
    maxColumns: Int = 1_000,
): ContentPreview {
    val result = StringBuilder()
    var truncated = false
    var lineCount = 0
    for (line in text.lineSequence()) {
        // The counter increments after the check, so with maxLines 400 the 401st line sets
        // truncated and stops the loop; text with 400 or fewer lines is never cut here.
        if (lineCount++ >= maxLines) {
            truncated = true
            break
        }
        // The newline separator counts toward maxChars because room is measured after it is
        // appended.
        if (lineCount > 1) result.append('\n')
        // The appended separator can push the length one past maxChars, which is why room is
        // clamped at zero.
        val room = (maxChars - result.length).coerceAtLeast(0)
        // Each line is limited both by the remaining total budget and by maxColumns.
        val visible = line.take(minOf(room, maxColumns))
        result.append(visible)
        if (visible.length < line.length) truncated = true
        // Once the budget is full, the text counts as truncated only if this line was cut or more
        // lines follow. Text whose last line exactly fills maxChars stays untruncated.
        if (result.length >= maxChars) {
            truncated = truncated || lineCount < text.lineSequence().count()
            break
        }
    }
    return ContentPreview(result.toString(), truncated)
}

/**
 * Uses binary units: 1_048_576 is 1024 × 1024. For example, 1536 bytes gives "1.5 KB". Locale.ROOT
 * keeps the decimal point as a dot.
 */
internal fun fileSize(bytes: Long): String =
    when {
        bytes >= 1_048_576L -> "%.1f MB".format(Locale.ROOT, bytes / 1_048_576.0)
        bytes >= 1_024L -> "%.1f KB".format(Locale.ROOT, bytes / 1_024.0)
        else -> "$bytes B"
    }

/**
 * Maps an approval request to the decision strings the UI may offer; an empty list means no
 * decision can be sent.
 */
internal fun approvalDecisions(request: JSONObject): List<String> {
    val method = request.optString("method")
    if (method == "mcpServer/elicitation/request") {
        // Only an MCP tool-call approval form without fields gets decisions; any other form gets none.
        val params = request.optJSONObject("params") ?: return emptyList()
        val schema = params.optJSONObject("requestedSchema") ?: return emptyList()
        // Requires form mode, the mcp_tool_call approval kind, and an object schema whose
        // properties object is present and empty. The schema may use only the five listed keys,
        // and any required list must be empty.
        if (
            params.optString("mode") != "form" ||
            params.optJSONObject("_meta")?.optString("codex_approval_kind") != "mcp_tool_call" ||
            schema.optString("type") != "object" ||
            schema.optJSONObject("properties")?.length() != 0 ||
            schema.keys().asSequence().any { it !in listOf("type", "properties", "required", "title", "description") } ||
            (schema.has("required") && schema.optJSONArray("required")?.length() != 0)
        ) return emptyList()
        // getJSONObject cannot fail here, because the check above returns when _meta is missing.
        val persist = params.getJSONObject("_meta").opt("persist")
        // persist may be a single string or an array; session-scoped acceptance is offered only if
        // "session" appears in it.
        val session = persist == "session" || (persist is JSONArray && (0 until persist.length()).any { persist.opt(it) == "session" })
        // For example, persist ["session"] yields accept, acceptForSession, decline, cancel; with
        // no persist the acceptForSession entry is left out.
        return listOf("accept") + (if (session) listOf("acceptForSession") else emptyList()) + listOf("decline", "cancel")
    }
    if (method == "item/permissions/requestApproval") {
        // Any permission kind other than network and file system can only be declined.
        val permissions = request.optJSONObject("params")?.optJSONObject("permissions") ?: return emptyList()
        // An empty permissions object passes this check, so it is offered both accept and decline.
        val wellKnown = permissions.keys().asSequence().all { it in listOf("network", "fileSystem") }
        return if (wellKnown) listOf("accept", "decline") else listOf("decline")
    }
    // Command execution and file change approvals are the only other methods that get decisions.
    if (method !in listOf("item/commandExecution/requestApproval", "item/fileChange/requestApproval")) return emptyList()

    val params = request.optJSONObject("params")
    // A missing or JSON-null list falls back to accept and decline.
    if (params == null || !params.has("availableDecisions") || params.isNull("availableDecisions")) {
        return listOf("accept", "decline")
    }
    // A present but malformed availableDecisions list allows no decision.
    val available = params.optJSONArray("availableDecisions") ?: return emptyList()
    // The result keeps this fixed order and drops unknown or repeated entries; for example,
    // ["decline", "accept", "other"] gives [accept, decline].
    return listOf("accept", "acceptForSession", "decline", "cancel").filter { decision ->
        (0 until available.length()).any { available.opt(it) == decision }
    }
}

/**
 * Joins the non-blank message, command, reason and cwd values, one per line, capped at 3,000
 * characters. Without params it returns missing; with params but none of those values it returns
 * empty. The "null" check filters out JSON null, whose toString is "null".
 */
internal fun approvalSummary(
    request: JSONObject,
    missing: String = "请在官方 Codex 桌面查看完整请求。",
    empty: String = "文件变更或工具请求，请展开详情并核对后再批准。",
): String = request.optJSONObject("params")?.let { params ->
        listOf("message", "command", "reason", "cwd").mapNotNull { key -> params.opt(key)?.toString()?.takeIf { it.isNotBlank() && it != "null" } }.joinToString("\n").take(3_000).ifBlank { empty }
    } ?: missing

/**
 * Missing keys and JSON null yield an empty string; any other value becomes its toString, so
 * numbers come back as text.
 */
private fun sessionControlValue(obj: JSONObject?, key: String): String = obj?.opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()

internal fun sessionControlValues(snapshot: JSONObject?): Map<String, String> {
    // latestThreadSettings wins; currentPermissions is read only when it is absent.
    val settings = snapshot?.optJSONObject("latestThreadSettings") ?: snapshot?.optJSONObject("currentPermissions")
    // Permission source precedence: the active profile id, then the "permissions" field, then the
    // sandbox policy type.
    val active = sessionControlValue(settings?.optJSONObject("activePermissionProfile"), "id")
        .ifBlank { sessionControlValue(settings, "permissions") }
    val sandbox = active.ifBlank { sessionControlValue(settings?.optJSONObject("sandboxPolicy"), "type") }
    // Folds spellings with and without a leading colon into four names. The auto-review case must
    // come before plain workspace because both share the same sandbox values; anything
    // unrecognized maps to "".
    val permission = when {
        sandbox in listOf(":workspace", "workspace", "workspace-write") && sessionControlValue(settings, "approvalsReviewer") == "auto_review" -> "auto-review"
        sandbox in listOf(":workspace", "workspace", "workspace-write") -> "workspace"
        sandbox in listOf("read-only", ":read-only") -> "read-only"
        sandbox in listOf("full", ":danger-full-access", "danger-full-access") -> "full"
        else -> ""
    }
    // Model and effort prefer the snapshot's latest values over the settings. Effort and mode
    // default to "default", and service tier "priority" is shown as "fast".
    return mapOf(
        "model" to sessionControlValue(snapshot, "latestModel").ifBlank { sessionControlValue(settings, "model") },
        "effort" to sessionControlValue(snapshot, "latestReasoningEffort").ifBlank { sessionControlValue(settings, "effort") }.ifBlank { "default" },
        "speed" to when (val tier = sessionControlValue(settings, "serviceTier")) {
            "priority" -> "fast"
            "", "standard" -> "default"
            else -> tier
        },
        "permission" to permission,
        "mode" to sessionControlValue(snapshot?.optJSONObject("latestCollaborationMode"), "mode").ifBlank { "default" },
    )
}

/** The fast and ultrafast tiers that the model lists among its speed tiers. */
internal fun modelSpeedTiers(model: JSONObject?): List<String> {
    // A model without a speedTiers array has no tiers.
    val tiers = model?.optJSONArray("speedTiers") ?: return emptyList()
    // The result always lists fast before ultrafast, whatever order the array uses, and ignores
    // any other tier.
    return listOf("fast", "ultrafast").filter { expected -> (0 until tiers.length()).any { tiers.optString(it) == expected } }
}

/**
 * Builds the options for a new chat from the current session values, or returns null when they
 * cannot be used.
 */
internal fun newChatDefaults(snapshot: JSONObject?): JSONObject? {
    val values = sessionControlValues(snapshot)
    val model = values.getValue("model")
    val effort = values.getValue("effort")
    val permission = values.getValue("permission")
    // Effort is never blank here because sessionControlValues defaults it to "default". Permission
    // must be one of the four mapped names, so an unknown sandbox gives null.
    if (model.isBlank() || model.length > 200 || effort.length > 32 || permission !in listOf("read-only", "workspace", "auto-review", "full")) {
        return null
    }
    val defaults = JSONObject().put(
        "options",
        JSONObject().put("model", model).put("effort", effort).put("permission", permission),
    )
    val notification = snapshot?.optJSONObject("notificationPreference")
    // Copies enabled only when the preference exists, its available flag is not false (a missing
    // flag counts as true), and enabled is an actual Boolean.
    if (notification?.optBoolean("available", true) == true && notification.opt("enabled") is Boolean) {
        defaults.put("enabled", notification.getBoolean("enabled"))
    }
    return defaults
}

/** Usage is reported only when `last.inputTokens` and a positive model context window are present. */
internal fun contextUsage(snapshot: JSONObject?): ContextUsage? {
    val usage = snapshot?.optJSONObject("latestTokenUsageInfo") ?: return null
    val used = (usage.optJSONObject("last")?.opt("inputTokens") as? Number)?.toDouble() ?: return null
    val windowNumber = (usage.opt("modelContextWindow") as? Number)?.toDouble() ?: return null
    // Number may hold a Double NaN; a window of zero or less would make the division meaningless.
    if (used.isNaN() || windowNumber.isNaN() || windowNumber <= 0) return null
    // The percentage is rounded and clamped; for example, 50,000 of 200,000 gives 25, and usage
    // beyond the window reports 100.
    return ContextUsage(used.toLong(), windowNumber.toLong(), Math.round(used / windowNumber * 100).toInt().coerceIn(0, 100))
}

/** The group's fields whose draft value is non-blank and differs from the base value. */
internal fun changedControlSettings(
    base: Map<String, String>,
    draft: Map<String, String>,
    group: String?,
): Map<String, String> = when (group) {
    "permission" -> listOf("permission")
    "plan" -> listOf("mode")
    "model" -> listOf("model", "effort", "speed")
    else -> emptyList()
}.mapNotNull { field -> draft[field]?.takeIf { it.isNotBlank() && it != base[field] }?.let { field to it } }.toMap()

/**
 * A reply's bottom counts as reached once the list has scrolled past it, or when its bottom edge
 * is within eight pixels of the viewport end.
 */
internal fun replyBottomReached(
    replyIndex: Int,
    firstVisibleItemIndex: Int,
    visibleReplyBottom: Int?,
    viewportEnd: Int,
): Boolean = replyIndex >= 0 && (
    firstVisibleItemIndex > replyIndex + 1 ||
        (visibleReplyBottom != null && visibleReplyBottom <= viewportEnd + 8)
    )

/**
 * True only when there are messages and either showingHistory is set or the list can still scroll
 * forward.
 */
internal fun showLatestContent(
    hasMessages: Boolean,
    showingHistory: Boolean,
    canScrollForward: Boolean,
): Boolean = hasMessages && (showingHistory || canScrollForward)

/**
 * The computers page returns to settings; every other page returns to sessions.
 */
internal fun appBackDestination(page: String): String = if (page == "computers") "settings" else "sessions"

/** Question of the last user message at or above the first visible row; at the bottom, of the last user message. */
internal fun activeQuestionIndex(
    questions: List<JSONObject>,
    messages: List<Message>,
    firstMessage: Int,
    atBottom: Boolean,
    latest: Boolean,
): Int {
    // -1 means no question is active.
    if (questions.isEmpty()) return -1
    // At the bottom of the latest content, the last question is used directly, without matching
    // messages.
    if (atBottom && latest) return questions.lastIndex
    val users = messages.withIndex().filter { it.value.role == "You" }
    // Away from the bottom, the anchor is the last user message at or before firstMessage, or the
    // first user message when the view starts above all of them. With user rows at 2 and 7 and
    // firstMessage 5, the anchor is 2.
    val anchor = if (atBottom) users.lastOrNull() else users.lastOrNull { it.index <= firstMessage } ?: users.firstOrNull()
    // Each question is matched against the anchor alone; the result is -1 when there are no user
    // messages or the anchor has no question.
    return questions.indexOfFirst { question -> anchor != null && questionMessageIndex(question, listOf(anchor.value)) == 0 }
}

/** Question at an overview rail position; only questions with a turn count. */
internal fun questionAtPosition(questions: List<JSONObject>, position: Float): JSONObject? {
    // Rejects NaN, infinite and negative positions.
    if (!position.isFinite() || position < 0) return null
    // toInt truncates, so position 2.9 selects the question at index 2.
    val question = questions.getOrNull(position.toInt()) ?: return null
    return question.takeIf { it.optString("turn").isNotBlank() }
}

/**
 * Checks the trimmed title: non-empty, at most 120 code points (an emoji counts once), with no ISO
 * control characters. Unpaired surrogates also fail, because codePoints yields them as their own
 * values.
 */
internal fun validSessionTitle(value: String): Boolean = value.trim().let { title ->
    title.isNotEmpty() && title.codePointCount(0, title.length) <= 120 && title.codePoints().noneMatch {
        Character.isISOControl(it) || it in 0xD800..0xDFFF
    }
}

/** Applies a new title to the matching session and to the open conversation. */
internal fun ViewState.withSessionTitle(id: String, title: String): ViewState {
    // A blank id or title leaves the state unchanged.
    if (id.isBlank() || title.isBlank()) return this
    // The open conversation's title changes only when it is the renamed session.
    val openTitle = if (thread == id) title else threadTitle
    // Sessions whose title already matches keep the same object; changed ones are shallow copies,
    // so the original JSON is left untouched.
    val updatedSessions = sessions.map { session ->
        if (session.optString("id") == id && session.optString("title") != title) jsonCopy(session).put("title", title) else session
    }
    return copy(threadTitle = openTitle, sessions = updatedSessions)
}

/** Switches to a computer, keeping cached lists and history only when it is the computer already shown. */
internal fun computerConnectionState(
    state: ViewState,
    computer: Computer,
    thread: String?,
    pending: String?,
    skills: Set<String>,
): ViewState {
    // The computer is matched by id, so reconnecting to the same computer keeps its cached lists.
    val sameComputer = state.current?.id == computer.id
    val sameThread = sameComputer && state.thread == thread
    // answeredQuestions compares whole Computer values rather than ids, so a changed computer with
    // the same id still clears them. Status, error and historyLoading are reset on every switch,
    // and lastNativeSyncAt drops to 0, shown as "unknown", unless the thread is the same.
    return state.copy(
        current = computer,
        snapshot = if (sameComputer) state.snapshot else null,
        answeredQuestions = if (state.current == computer) state.answeredQuestions else emptyList(),
        status = "",
        error = null,
        readToken = if (sameComputer) state.readToken else "",
        operationFailures = if (sameComputer) state.operationFailures else emptyMap(),
        projects = if (sameComputer) state.projects else emptyList(),
        sessions = if (sameComputer) state.sessions else emptyList(),
        archived = sameComputer && state.archived,
        project = if (sameComputer) state.project else "",
        sessionSearch = if (sameComputer) state.sessionSearch else "",
        sessionLimit = if (sameComputer) state.sessionLimit else 100,
        threadArchived = sameComputer && state.threadArchived,
        thread = thread,
        // The title is kept only when reconnecting to the same thread.
        threadTitle = if (sameThread) state.threadTitle else "",
        historyPage = if (sameComputer) state.historyPage else null,
        historyIndex = if (sameComputer) state.historyIndex else null,
        historyTarget = if (sameComputer) state.historyTarget else null,
        historyLoading = false,
        pending = pending,
        catalog = if (sameComputer) state.catalog else null,
        skills = skills,
        lastNativeSyncAt = if (sameThread) state.lastNativeSyncAt else 0,
        sendUserBefore = if (sameComputer) state.sendUserBefore else null,
    )
}

/** Later turns replace earlier ones with the same id, which keep their first position. */
internal fun mergeHistoryTurns(before: List<JSONObject>, after: List<JSONObject>): List<JSONObject> =
    (before + after).associateBy { turn -> turn.optString("turnId").ifBlank { turn.optString("id") } }.values.toList()

/** Merges a loaded page into the current history window; an earlier page keeps the current `hasMore`. */
internal fun extendHistory(current: JSONObject?, page: JSONObject): JSONObject {
    // Without a current window, the page becomes the window as is.
    current ?: return page
    // A page with a lower offset holds earlier turns.
    val older = page.optInt("offset") < current.optInt("offset")
    // The page is copied, not changed. For example, current offset 20 and page offset 0 give
    // offset 0, hasMore from current, and page turns placed before current turns.
    return jsonCopy(page)
        .put("offset", minOf(current.optInt("offset"), page.optInt("offset")))
        .put("hasMore", if (older) current.optBoolean("hasMore") else page.optBoolean("hasMore"))
        .put("turns", JSONArray(if (older) mergeHistoryTurns(page.optJSONArray("turns").objects(), current.optJSONArray("turns").objects()) else mergeHistoryTurns(current.optJSONArray("turns").objects(), page.optJSONArray("turns").objects())))
}

/** Fold the snapshot's latest turns into the visible history page. */
internal fun historyDisplay(page: JSONObject?, snapshot: JSONObject?): JSONObject? {
    // Without a page, the snapshot itself is displayed.
    page ?: return snapshot
    // A page with more turns still to load is shown as it is.
    if (page.optBoolean("hasMore")) return page
    val latest = snapshot?.optJSONArray("turns").objects()
    // The total comes from the snapshot's historyTotal, defaulting to the page's total.
    val total = snapshot?.optInt("historyTotal", page.optInt("total")) ?: page.optInt("total")
    // The snapshot's turns are taken as the last latest.size of all turns. With total 50 and 10
    // snapshot turns, they start at 40.
    val latestOffset = (total - latest.size).coerceAtLeast(0)
    // Snapshot turns before the page's offset are skipped; a page at offset 45 drops 5 and merges
    // the last 5, while offset 30 merges all 10. Repeated ids replace the page's turns in place.
    val newStart = (page.optInt("offset") - latestOffset).coerceAtLeast(0)
    return jsonCopy(page).put("turns", JSONArray(mergeHistoryTurns(page.optJSONArray("turns").objects(), latest.drop(newStart))))
}

/**
 * The key joins id and text, so new text under the same id also counts as a change. No user
 * message yields an empty key.
 */
internal fun latestUserKey(snapshot: JSONObject?): String =
    snapshot?.conversationMessages()?.lastOrNull { it.role == "You" }?.let { "${it.id}:${it.text}" }.orEmpty()

/** Once the latest user message changed, the send is confirmed: clear its marker and bump the scroll revision. */
internal fun sentMessageState(state: ViewState): ViewState =
    if (
        state.sendUserBefore != null &&
        latestUserKey(state.snapshot) != state.sendUserBefore
    ) {
        // Clearing the marker makes later calls return the state unchanged, so the revision rises
        // once per send.
        state.copy(
            sendUserBefore = null,
            sendScrollRevision = state.sendScrollRevision + 1,
        )
    } else state

/** Archived sessions show no indicator. */
internal fun sessionIndicator(status: String, unread: Boolean?, archived: Boolean = false): String? = when {
    archived -> null
    // Running and waiting always show; other states only while unread.
    status == "running" || status == "waiting" -> status
    // Other states need unread to be exactly true; a null unread counts as read.
    unread != true -> null
    // Any other unread status is shown as completed.
    status == "failed" || status == "interrupted" -> status
    else -> "completed"
}

/**
 * Unknown effort values are shown as they are.
 */
internal fun effortLabel(value: String): String = when (value) {
    "minimal" -> tr("最少")
    "low" -> tr("低")
    "medium" -> tr("中")
    "high" -> tr("高")
    "xhigh" -> tr("超高")
    // Label for the model's default effort.
    "default" -> tr("模型默认")
    else -> value
}

/**
 * Uses "chat.send" only when no turn is active and nothing is queued; otherwise "chat.queue".
 */
internal fun messageSendMethod(active: Boolean, hasQueue: Boolean): String =
    if (!active && !hasQueue) "chat.send" else "chat.queue"

/**
 * Gives each project's latest update time, counting both its own time and its sessions.
 */
internal fun projectUpdateTimes(projects: List<JSONObject>, sessions: List<JSONObject>): Map<String, Long> {
    val times = projects.associate { project -> project.optString("id") to project.optLong("updated") }.toMutableMap()
    for (session in sessions) {
        // Sessions with a missing or blank projectId are collected under "none".
        val key = session.optString("projectId", "none").ifBlank { "none" }
        // Keeps the maximum; for example, a project updated at 100 with sessions at 150 and 120
        // maps to 150.
        times[key] = maxOf(times[key] ?: 0L, session.optLong("updated"))
    }
    return times
}

/** Sessions newest first; when grouped, by project, with groups ordered by their latest update. */
internal fun sessionGroupsByUpdate(
    sessions: List<JSONObject>,
    projects: List<JSONObject>,
    projectFilter: String,
    grouped: Boolean,
    updates: Map<String, Long>,
): Map<String, List<JSONObject>> {
    // groupBy keeps this newest-first order inside each group.
    val descending = sessions.sortedByDescending { it.optLong("updated") }
    // Ungrouped sessions sit under the single key "", and no sessions give an empty map.
    return if (!grouped) descending.takeIf { it.isNotEmpty() }?.let { mapOf("" to it) } ?: emptyMap()
    else descending.groupBy { it.optString("projectId", "none").ifBlank { "none" } }
        .toMutableMap()
        .let { real ->
            projects.filter { it.optString("id").isNotBlank() && (projectFilter.isBlank() || it.optString("id") == projectFilter) }
                .fold(real) { rows, project -> rows.putIfAbsent(project.optString("id"), emptyList()); rows }
        }
        .entries
        .sortedWith(compareByDescending<Map.Entry<String, List<JSONObject>>> { updates[it.key] ?: 0L }.thenBy { it.key })
        .associate { it.key to it.value }
}

/** An index-only page takes the snapshot's turns. */
internal fun seedHistoryIndex(page: JSONObject, snapshot: JSONObject?, indexOnly: Boolean): JSONObject =
    if (indexOnly) page.put("turns", snapshot?.optJSONArray("turns") ?: JSONArray()) else page

/** Shallow copy of the top-level keys. */
internal fun jsonCopy(source: JSONObject): JSONObject {
    // Nested objects and arrays are shared with the source, so changing them also changes the
    // source.
    val copy = JSONObject()
    for (key in source.keys()) copy.put(key, source.opt(key))
    return copy
}

/**
 * The same snapshot instance is returned when the flag already matches; a missing flag reads as
 * false.
 */
internal fun updatedUnread(snapshot: JSONObject?, unread: Boolean): JSONObject? =
    if (snapshot != null && snapshot.optBoolean("hasUnreadTurn") != unread) jsonCopy(snapshot).put("hasUnreadTurn", unread) else snapshot

/** Follow streamed output only while at the latest content and the user is neither dragging nor scrolling. */
internal fun shouldFollowStream(following: Boolean, latest: Boolean, dragging: Boolean, scrolling: Boolean): Boolean =
    following && latest && !dragging && !scrolling

internal fun renderConversationData(page: JSONObject?, snapshot: JSONObject?): RenderedConversation {
    // Rows come from the history page merged with the snapshot's latest turns.
    val source = historyDisplay(page, snapshot)
    val messages = source?.conversationMessages().orEmpty()
    // Reasoning and command rows are removed from the visible list and kept in their own per-turn
    // maps below.
    val withoutCommands = messages.filter { it.role != "reasoning" && it.role != "commandExecution" }
    val turns = source?.optJSONArray("turns").objects()
    // associateBy keeps the last in-progress message of each turn, so a turn has at most one
    // active entry.
    return RenderedConversation(
        messages = withoutCommands,
        timings = turns.associate { t ->
            (t.optString("turnId").ifBlank { t.optString("id") }) to turnTiming(t)
        },
        footerIndices = timingFooterIndices(withoutCommands),
        sourceSnapshot = snapshot,
        sourcePage = page,
        reasoningByTurn = messages.filter { it.role == "reasoning" }.groupBy { it.turn },
        // Index of each turn's last shown row.
        lastVisibleIndex = withoutCommands.withIndex().associate { (index, message) -> message.turn to index },
        active = messages.filter { it.status == "inProgress" }.associateBy { it.turn },
        commands = messages.filter { it.role == "commandExecution" }.groupBy { it.turn },
    )
}

internal fun activeStepLabel(item: Message?, awaitingApproval: Boolean): String = when {
    // A pending approval outranks the current item's kind.
    awaitingApproval -> tr("等待确认")
    item?.role == null -> tr("执行中")
    item.role == "reasoning" -> tr("正在思考")
    item.role == "Codex" -> tr("正在生成回复")
    item.role == "fileChange" -> tr("正在修改文件")
    // The command is flattened to one line and capped at 500 characters; a blank command falls
    // back to the generic label.
    item.role == "commandExecution" -> item.command.trim().replace('\r', ' ').replace('\n', ' ').take(500).takeIf { it.isNotEmpty() }?.let { tr("正在运行 {0}", it) } ?: tr("正在执行命令")
    else -> tr("正在调用工具")
}

/**
 * A deferred item that is still in progress gets an empty key; every other item
 * is keyed by its `bodyRevision`.
 */
internal fun detailRefreshKey(message: Message): String =
    if (message.deferred && message.status == "inProgress") "" else message.bodyRevision

/**
 * Null or any unknown value falls back to "system".
 */
internal fun appearanceMode(value: String?): String =
    value?.takeIf { it in listOf("system", "light", "dark") } ?: "system"

/**
 * The mode is normalized first, so an invalid string follows the system setting.
 */
internal fun appearanceIsDark(mode: String, systemDark: Boolean): Boolean = when (appearanceMode(mode)) {
    "light" -> false
    "dark" -> true
    else -> systemDark
}
