/*
 * Renders a card for one pending bridge operation held as a JSON object, choosing its heading,
 * buttons and extra text from the operation's status field. User actions go back through
 * BridgeClient. The terminal statuses "rejected" and "not_sent" offer only dismissal, and every
 * other status offers a re-check. "unknown" also offers acknowledgement, which goes through a
 * confirmation dialog first. Two local flags track whether that dialog and the technical details
 * are showing.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun PendingNotice(operation: JSONObject, connected: Boolean, client: BridgeClient) {
    // getString throws if "id" is absent, whereas the optional fields below fall back to defaults.
    val id = operation.getString("id")
    val status = operation.optString("status")
    // Terminal operations can only be dismissed, not re-checked.
    val terminal = status in listOf("rejected", "not_sent")
    // Keying remember on id resets both flags when this composable is reused for a different
    // operation, so an open dialog never carries over to another id.
    var acknowledge by remember(id) { mutableStateOf(false) }
    var technicalDetails by remember(id) { mutableStateOf(false) }
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 180.dp)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row {
                // Any status outside the three listed, including a missing one, gets the generic
                // waiting heading.
                Text(tr(when (status) {
                    "rejected" -> "操作未执行"
                    "not_sent" -> "操作未发送，草稿已保留"
                    "unknown" -> "操作结果未知，不会自动重发"
                    else -> "操作等待确认"
                }), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // Dismissal has no enabled condition, so it works even while disconnected.
                if (terminal) TextButton(onClick = { client.dismissOperation(id) }) { Text(tr("关闭")) }
            }
            val method = operation.optString("method")
            Text("${operationLabel(method)} · ${operationTitle(operation)}", style = MaterialTheme.typography.bodySmall)
            Text(operationTime(operation), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // optBoolean defaults to false, so only operations explicitly flagged legacy show this
            // warning.
            if (operation.optBoolean("legacy")) Text(
                tr("旧版本未记录所属会话。请先在桌面核对这项操作；核对前保留写入保护。"),
                style = MaterialTheme.typography.bodySmall
            )
            // Blank or absent error text adds no line.
            operation.optString("error").takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            Row {
                if (!terminal) TextButton(onClick = { client.checkPending(id) }, enabled = connected) { Text(tr("检查")) }
                // This button only opens the dialog; acknowledgePending is sent from its confirm
                // button.
                if (operation.optString("status") == "unknown") TextButton(onClick = { acknowledge = true }, enabled = connected) { Text(tr("我已在桌面核对")) }
                TextButton(onClick = { technicalDetails = !technicalDetails }) {
                    Text(if (technicalDetails) "隐藏技术详情" else "技术详情")
                }
            }
            if (technicalDetails) SelectionContainer {
                Column {
                    Text("操作 ID：$id", style = MaterialTheme.typography.labelSmall)
                    operation.optJSONObject("request")?.let { request ->
                        Text("方法：${request.optString("method")}", style = MaterialTheme.typography.labelSmall)
                        // Missing params are shown as an empty object.
                        Text("参数：${request.optJSONObject("params") ?: JSONObject()}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
    if (acknowledge) AlertDialog(onDismissRequest = { acknowledge = false }, confirmButton = {
        TextButton(onClick = { client.acknowledgePending(id); acknowledge = false }) {
            Text(tr("确认已处理"))
        }
    }, dismissButton = { TextButton(onClick = { acknowledge = false }) { Text(tr("取消")) } },
        title = { Text(tr("确认结果")) },
        text = { Text(tr("只有在桌面已核对真实结果后才确认。确认后不会再显示写入保护。")) })
}
