/*
 * Tracks which conversation notifications have already been shown, so each event id is delivered
 * only once, and saves that state as JSON.
 */
package dev.selsalio

import org.json.JSONArray
import org.json.JSONObject

data class NotificationProgress(
    val cursor: String = "",
    val seen: List<String> = emptyList()
) {
    fun deliver(
        event: ConversationNotification,
        notify: (ConversationNotification) -> Unit
    ): NotificationProgress {
        if (event.id in seen) return this
        notify(event)
        // Only the newest 256 ids are kept, so an id that has dropped out of that window would be
        // delivered again.
        return copy(cursor = event.id, seen = (seen + event.id).takeLast(256))
    }

    fun encode() = JSONObject()
        .put("cursor", cursor)
        .put("seen", JSONArray(seen))
        .toString()

    companion object {
        // Returns null for null input, a parse failure, a missing key or a cursor longer than 128
        // characters.
        fun decode(raw: String?) = runCatching {
            if (raw == null) return@runCatching null
            val value = JSONObject(raw)
            val cursor = value.getString("cursor")
            require(cursor.length <= 128)
            NotificationProgress(cursor, notificationIDs(value.getJSONArray("seen").toString()))
        }.getOrNull()
    }
}
