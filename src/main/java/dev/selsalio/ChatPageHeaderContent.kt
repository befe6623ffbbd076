/*
 * Supplies the retry button placed inside the connection notice card, which asks the client to
 * subscribe to the current thread again.
 */
package dev.selsalio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChatPageHeaderContent(
    private val state: ViewState,
    private val client: BridgeClient,
) {
    @Composable
    operator fun invoke(
        noticeCardScope: ColumnScope,
    ) {
        val onSubscribe = remember(state, client) {
            {
                // With no thread the click does nothing; the trailing Unit keeps the lambda typed
                // as () -> Unit whatever let returns.
                state.thread?.let { thread ->
                    client.subscribe(thread)
                }
                Unit
            }
        }
        TextButton(onSubscribe) { Text(tr("重试")) }
    }
}
