package dev.selsalio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Notice shown above the chat: read-only archived notice, connection-waiting notice, or nothing.
 */
internal class ChatPageHeader(
    private val state: ViewState,
    private val client: BridgeClient,
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C:ChatPage.kt#e0zq8")
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1027885425, changed, -1, "dev.selsalio.ChatPage.<anonymous> (ChatPage.kt:340)")
        }
        // Archived takes precedence, so an archived thread never shows the connection notice.
        if (this.state.threadArchived) {
            composer.startReplaceGroup(-44583470)
            sourceInformation(composer, "340@25464L65")
            NoticeCard(tr("已归档 · 只读历史"), tr("这里可以查看归档正文。请在官方桌面取消归档后继续对话。"), false, ComposableSingletonsChatPageKt.`lambda-493689164`, composer, 3072, 0x4)
            composer.endReplaceGroup()
        } else {
            // Shown only when the bridge is connected but the desktop is not. The title switches
            // to the issue wording when chatConnectionIssue is set.
            if (this.state.connected && !this.state.desktopConnected) {
                composer.startReplaceGroup(-44579251)
                sourceInformation(composer, "341@25704L107,341@25591L220")
                NoticeCard(tr(if (this.state.chatConnectionIssue != null) "会话暂不可发送" else "等待 Codex 会话"), tr(codexConnectionReason(this.state)), false, rememberComposableLambda(154700829, true, ChatPageHeaderContent(this.state, this.client), composer, 0x36) as Function3<ColumnScope, Composer, Int, Unit>, composer, 3072, 0x4)
                composer.endReplaceGroup()
            } else {
                // This empty group keeps each branch in its own keyed group, so switching notices
                // replaces content instead of reusing slots.
                composer.startReplaceGroup(-1381745359)
                composer.endReplaceGroup()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
