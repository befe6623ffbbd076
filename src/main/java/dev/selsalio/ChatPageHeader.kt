/*
 * Picks the notice shown above the chat: archived threads get a read-only notice, and a connected
 * bridge without a desktop session gets a connection notice with a retry action.
 */
package dev.selsalio

import androidx.compose.runtime.Composable

internal class ChatPageHeader(
    private val state: ViewState,
    private val client: BridgeClient,
) {
    @Composable
    operator fun invoke() {
        if (state.threadArchived) {
            NoticeCard(tr("已归档 · 只读历史"), tr("这里可以查看归档正文。请在官方桌面取消归档后继续对话。"))
        } else {
            if (state.connected && !state.desktopConnected) {
                NoticeCard(tr(if (state.chatConnectionIssue != null) "会话暂不可发送" else "等待 Codex 会话"), tr(codexConnectionReason(state))) { ChatPageHeaderContent(state, client)(this) }
            }
        }
    }
}
