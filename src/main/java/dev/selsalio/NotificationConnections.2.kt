package dev.selsalio

import android.os.Handler
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

const val TASK_NOTIFICATION_ID = 2
/**
 * Event ids are exactly 64 lowercase hex characters. The same check gates incoming events and
 * saved id lists.
 */
private val eventId = Regex("[a-f0-9]{64}")

fun taskNotificationTag(event: ConversationNotification) = "task:${event.computerId}:${event.id}"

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
    val lastFrame = AtomicLong(SystemClock.elapsedRealtime())
    val check = object : Runnable {
        override fun run() {
            if (!current()) return
            // The deadline is measured from the latest frame. A frame at 20s makes the 30s check
            // repost itself for the 20s still left.
            val remaining = 30_000L - (SystemClock.elapsedRealtime() - lastFrame.get())
            if (remaining <= 0) expired() else main.postDelayed(this, remaining)
        }
    }
    main.postDelayed(check, 30_000L)
    return { lastFrame.set(SystemClock.elapsedRealtime()) }
}

fun notificationResumeCursor(data: JSONObject, previous: String) = when {
    // A cursor over 128 characters is ignored. Then a gap clears the cursor to empty; otherwise
    // the previous cursor is kept.
    data.has("cursor") && data.optString("cursor").length <= 128 -> data.optString("cursor")
    data.optBoolean("gap") -> ""
    else -> previous
}
