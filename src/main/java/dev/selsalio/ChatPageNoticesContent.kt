/*
 * Renders the notice area of a chat page from a ViewState snapshot, stacking Codex question cards,
 * pending approval requests, an operation notice and the thread goal controls in one column. When
 * state.codexQuestions is set, approvals that already appear as question cards are filtered out,
 * so a request id shows only once. Each button goes through the BridgeClient, either as a
 * "chat.approve" mutation or as a goalAction, and the allowed flag decides whether those buttons
 * are enabled.
 */
package dev.selsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class ChatPageNoticesContent(
    private val state: ViewState,
    private val client: BridgeClient,
    private val allowed: Boolean,
    private val active: Boolean,
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            QuestionCards(state, QuestionProvider.CODEX, client)
            // With codexQuestions off the set is empty and no request is dropped; otherwise, for
            // requests with ids a, b and c and question ids {b}, only a and c remain.
            val questionRequestIds = if (state.codexQuestions) questionRequests(state.snapshot).map { it.id }.toSet() else emptySet()
            val requests = state.snapshot?.optJSONArray("requests")
                .objects()
                .filterNot { questionRequestIds.contains(it.optString("id")) }
            if (requests.isNotEmpty()) {
                // 审批列表有高度上限并可内部滚动。
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 200.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    requests.forEach { request ->
                        // 每条审批按线程和请求内容分组。
                        key(state.thread, request.toString()) {
                            ApprovalCard(
                                request = request,
                                enabled = allowed,
                                decide = remember(client, state, request) {
                                    { decision -> client.mutate(state, "chat.approve", requestId = request.optString("id"), decision = decision) }
                                },
                            )
                        }
                    }
                }
            }
            val notice = operationNotice(state, state.thread)
            // A notice without a "legacy" field counts as non-legacy, because optBoolean defaults
            // to false.
            if (notice != null && notice.optBoolean("legacy").not()) {
                PendingNotice(notice, state.connected, client)
            }
            val goal = state.snapshot?.optJSONObject("threadGoal")
            if (goal != null) {
                Text(
                    tr("目标模式") + " · " + goal.optString("objective"),
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Pause appears only for status "active", and resume only for "paused", where it
                // is also disabled while active is true; clear is always offered.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    if (goal.optString("status") == "active") TextButton(onClick = remember(client) { { client.goalAction("pause") } }, enabled = allowed) { CardText(tr("暂停")) }
                    if (goal.optString("status") == "paused") TextButton(onClick = remember(client) { { client.goalAction("resume") } }, enabled = allowed && !active) { CardText(tr("继续")) }
                    TextButton(onClick = remember(client) { { client.goalAction("clear") } }, enabled = allowed) { CardText(tr("结束")) }
                }
            }
        }
    }
}
