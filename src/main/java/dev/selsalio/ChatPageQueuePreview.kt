/*
 * Renders a height-capped, scrollable list of queued chat entries held as JSON objects, with one
 * row per entry labelled by its status field. Rows with status queued can be cancelled, or steered
 * when supported, through the bridge client's mutate call with the entry id. Rows with status sent
 * or unknown instead write that id into the shared queueInspection state. Every action button is
 * disabled while allowed is false.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class ChatPageQueuePreview(
    private val queued: List<JSONObject>,
    private val active: Boolean,
    private val state: ViewState,
    private val client: BridgeClient,
    private val allowed: Boolean,
    private val queueInspection: MutableState<String?>
) {
    @Composable
    fun Content() {
        // Height is capped at 132dp, so a long queue stays within that height and scrolls.
        Column(Modifier.fillMaxWidth().heightIn(max = 132.dp).verticalScroll(rememberScrollState()).padding(horizontal = 10.dp)) {
            // index counts every entry, not only queued ones: if entry 0 is sending and entry 1 is
            // queued, the queued one is shown as position 2.
            queued.forEachIndexed { index, item ->
                val status = item.optString("status")
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Only queued shows a position; sending and sent get their own labels, and
                        // any other status falls to the last label.
                        Text(if (status == "queued") tr("排队 · {0}", (index + 1).toString()) else {
                            tr(when (status) { "sending" -> "正在交给桌面"; "sent" -> "已发送 · 等待桌面同步"; else -> "结果待核对 · 队列暂停" })
                        }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        // Blank text falls back to a translated attachment label.
                        Text(item.optString("text").ifBlank { tr("附件") }, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        val error = item.optString("error")
                        // The error string is itself passed through tr as the text to translate.
                        if (error.isNotBlank()) Text(tr(error), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall, maxLines = 2)
                    }
                    if (status == "queued") {
                        // Steer appears only for an active preview with queuedSteerSupported, and
                        // stays disabled until the snapshot has a non-blank active turn id.
                        if (active && state.queuedSteerSupported) TextButton({ client.mutate(state, "chat.queue.steer", id = item.optString("id")) }, enabled = allowed && activeTurnId(state.snapshot).isNotBlank(), contentPadding = PaddingValues(horizontal = 8.dp), content = { Text(tr("调整")) })
                        IconButton({ client.mutate(state, "chat.queue.cancel", id = item.optString("id")) }, enabled = allowed, content = { Icon(Icons.Filled.Close, contentDescription = tr("取消排队")) })
                    }
                    if (status == "unknown" || status == "sent") {
                        // This only records the id; the row itself performs no request.
                        TextButton({ queueInspection.value = item.optString("id") }, enabled = allowed, content = { Text(tr("核对")) })
                    }
                }
            }
        }
    }
}
