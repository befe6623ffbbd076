/*
 * Renders one session row, taking the JSON object at the given index, reading its id, status and
 * archived flag, and wrapping SessionsPageItemBody in a clickable Surface that passes the id to
 * selectChat.
 */
package dev.selsalio

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONObject

class SessionsPageItemContent(
    private val items: List<JSONObject>,
    private val selectChat: (String) -> Unit,
    private val project: String,
    private val state: ViewState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val obj = items[index]
        // getString throws if the object has no id, while status falls back to "unknown" and
        // archived to false.
        val id = obj.getString("id")
        val status = obj.optString("status", "unknown")
        val archived = obj.optBoolean("archived")
        // Keyed on selectChat and id, so recompositions reuse one lambda until either changes.
        val onClick = remember(selectChat, id) { { selectChat(id) } }
        val startPadding = if (project.isEmpty()) 0.dp else 19.dp
        val mod = Modifier.padding(start = startPadding)
        // Only the row whose id equals state.thread is tinted.
        val container = if (id == state.thread) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
        Surface(
            onClick = onClick,
            modifier = mod,
            shape = MaterialTheme.shapes.medium,
            color = container,
            content = SessionsPageItemBody(archived, status, obj, id, state)
        )
    }
}
