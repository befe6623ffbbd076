package dev.selsalio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Button inside the waiting-connection notice card that subscribes to the current thread.
 */
internal class ChatPageHeaderContent(
    private val state: ViewState,
    private val client: BridgeClient,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        noticeCardScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C342@25739L40,342@25718L83:ChatPage.kt#e0zq8")
        // Skips when the composition reports no change and skipping is allowed. The scope argument
        // is otherwise unused.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(154700829, changed, -1, "dev.selsalio.ChatPage.<anonymous>.<anonymous> (ChatPage.kt:342)")
        }
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):ChatPage.kt#9igjgp")
        // The callback is rebuilt only when the state or client instance changes.
        val keysChanged = composer.changedInstance(state) or composer.changedInstance(client)
        var subscribe = composer.rememberedValue()
        if (keysChanged || subscribe === Composer.Empty) {
            // state.thread is read when the button is clicked, not during composition. A null
            // thread makes the click do nothing.
            subscribe = {
                state.thread?.let { thread ->
                    client.subscribe(thread)
                }
                Unit
            }
            composer.updateRememberedValue(subscribe)
        }
        val onSubscribe = subscribe as () -> Unit
        composer.endReplaceGroup()
        // This is a shared singleton label, so it never changes between recompositions.
        val content = ComposableSingletonsChatPageKt.`lambda-2139332070`
        TextButton(
            onSubscribe,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            content,
            composer,
            805306368,
            0x1fe,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
