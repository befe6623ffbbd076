/*
 * Renders the raw approval request as pretty-printed JSON, then a row of buttons, one per offered
 * decision, that wraps onto new lines. "accept" and "acceptForSession" call confirm. Every other
 * choice calls decide directly.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The approval card's actions: the raw request, then one button per offered decision. Approvals go
 * through confirm (the card's dialog); declining and cancelling are sent at once.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun approvalActions(
    method: String,
    permissions: Boolean,
    choices: List<String>,
    request: JSONObject,
    confirm: (String) -> Unit,
    enabled: Boolean,
    decide: (String) -> Unit,
) {
    // The raw request is always shown first, even when no decision can be offered, with an indent
    // of 2.
    RawDetails(request.toString(2))
    // With an empty choice list there are no buttons, only a notice naming the method, and the
    // function returns early.
    if (choices.isEmpty()) {
        Text(tr("此请求（{0}）无法在手机上处理，请在电脑上查看。", method), style = MaterialTheme.typography.bodySmall)
        return
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Buttons follow the order of choices. Any value other than the three named ones gets the
        // cancel-request label.
        choices.forEach { choice ->
            when (choice) {
                "accept" -> OutlinedButton(onClick = { confirm(choice) }, enabled = enabled) {
                    // The label depends on permissions: a permissions request gets the per-round
                    // wording instead of the one-time wording.
                    Text(if (permissions) tr("批准本轮权限") else tr("批准一次"))
                }
                "acceptForSession" -> OutlinedButton(onClick = { confirm(choice) }, enabled = enabled) {
                    Text(tr("本会话内始终批准"))
                }
                "decline" -> TextButton(onClick = { decide(choice) }, enabled = enabled) { Text(tr("拒绝")) }
                else -> TextButton(onClick = { decide(choice) }, enabled = enabled) { Text(tr("取消请求")) }
            }
        }
    }
}
