/*
 * Reports to markRead whenever it changes whether the page is resumed, the latest reply is
 * visible, and the rendered conversation matches the current snapshot and history page.
 */
package dev.selsalio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

suspend fun chatPageReadJob(resumed: Boolean, renderedState: MutableState<RenderedConversation>, state: ViewState, latestReplyVisible: State<Boolean>, client: BridgeClient) {
    snapshotFlow {
        resumed && latestReplyVisible.value && renderedState.value.sourceSnapshot == state.snapshot && renderedState.value.sourcePage == state.historyPage
    }.collect(ChatPageReadFlowCollector(client))
}
