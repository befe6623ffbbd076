/*
 * Turns stored pending-operation records into display text and per-thread lookups.
 * pendingOperations rebuilds an id-keyed map from a saved JSON array plus an optional legacy id.
 * pendingFor and operationNotice pick the record to show for a thread, preferring a pending one
 * over a recorded failure. operationFailure builds such a failure record from a matching receipt.
 */
package dev.selsalio

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Unknown methods get the catch-all label, including the "previous-version" method set on legacy
 * entries.
 */
fun operationLabel(method: String): String = tr(when (method) {
    "chat.send" -> "发送消息"; "chat.approve" -> "审批操作"
    "claude.send" -> "发送 Claude 消息"
    "claude.desktop.send" -> "发送到 Windows Claude 会话"
    "claude.archive" -> "修改 Claude 归档状态"; "claude.rename" -> "重命名 Claude 会话"
    "claude.settings" -> "修改 Claude 会话设置"; "claude.stop" -> "停止 Claude 回复"
    "claude.create" -> "新建 Claude 会话"; "claude.question.respond" -> "提交回答"
    "claude.permission.respond" -> "处理 Claude 工具请求"
    "claude.queue.afterRelease" -> "释放后发送"
    "claude.peer.send" -> "投递桌面收件箱"
    "claude.desktop.model" -> "切换桌面模型"
    "chat.goal" -> "修改会话目标"; "chat.notifications" -> "修改会话通知"
    "chat.queue" -> "排队发送"; "chat.queue.cancel" -> "移除排队消息"
    "chat.queue.steer" -> "引导排队消息"
    "chat.steer" -> "引导"; "chat.settings" -> "修改会话设置"; "chat.stop" -> "停止任务"
    "chat.compact" -> "压缩上下文"; "chat.question.respond" -> "提交回答"
    "sessions.archive" -> "归档会话"; "sessions.unarchive" -> "取消归档"
    "sessions.rename" -> "重命名会话"; "sessions.create" -> "新建会话"
    "projects.create" -> "新建项目"
    else -> "待核对操作"
})

/**
 * A blank title becomes a placeholder that depends on whether the method creates a session.
 */
fun operationTitle(operation: JSONObject): String = operation.optString("title")
    .trim().take(120).ifBlank { tr(if ((operation.optString("method") in
                listOf("sessions.create", "claude.create"))) "新会话" else "所属会话未记录") }

/**
 * A missing or non-positive createdAtMs gives the placeholder instead of a formatted time.
 */
fun operationTime(operation: JSONObject): String = operation.optLong("createdAtMs").takeIf { it > 0 }
    ?.let { SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(it)) }
    ?: tr("操作时间未记录")

fun pendingOperations(saved: String?, legacy: String?): Map<String, JSONObject> {
    // Every saved entry needs an id or getString throws, and a later duplicate id replaces an
    // earlier one.
    val values = objects(JSONArray(saved ?: "[]")).associateBy { it.getString("id") }.toMutableMap()
    // The legacy id is added only when no saved entry already uses it, so a saved record wins.
    if (legacy != null && !values.containsKey(legacy)) values[legacy] = JSONObject()
        .put("id", legacy).put("legacy", true).put("method", "previous-version")
    return values
}

// A legacy operation is not bound to a thread, so it matches any thread.
fun ViewState.pendingFor(thread: String?): JSONObject? = pendingOperations.values.firstOrNull {
    // A blank thread becomes null here, so such an entry matches only a null thread argument.
    it.optBoolean("legacy") || it.optString("thread").takeIf(String::isNotBlank) == thread
}

@JvmName("pendingOf") fun pendingFor(state: ViewState, thread: String?): JSONObject? = state.pendingFor(thread)
@JvmName("noticeOf") fun operationNotice(state: ViewState, thread: String?): JSONObject? = state.operationNotice(thread)

/**
 * A null thread reads failures through orEmpty's key.
 */
fun ViewState.operationNotice(thread: String?): JSONObject? =
    pendingFor(thread) ?: operationFailures[thread.orEmpty()]

@Throws(JSONException::class)
fun operationFailure(operation: JSONObject, receipt: JSONObject): JSONObject? {
    // Only a receipt with the same id and a rejected or not_sent status yields a failure.
    if (receipt.optString("id") != operation.optString("id") ||
        receipt.optString("status") !in listOf("rejected", "not_sent")) return null
    val result = receipt.optJSONObject("result")
    // Non-blank method and thread from the receipt result override the operation's, and error is
    // empty when absent.
    return jsonCopy(operation).put("legacy", false)
        .put("status", receipt.optString("status"))
        .put("method", result?.optString("method")?.ifBlank { null } ?: operation.optString("method"))
        .put("thread", result?.optString("thread")?.ifBlank { null } ?: operation.optString("thread"))
        .put("error", result?.optString("error").orEmpty())
}
