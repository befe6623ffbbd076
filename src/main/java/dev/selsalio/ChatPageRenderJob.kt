/*
 * Builds the rendered conversation on Dispatchers.Default, off the main thread, then stores the
 * result in the shared state.
 */
package dev.selsalio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chatPageRenderJob(renderedState: MutableState<RenderedConversation>, state: ViewState) {
    renderedState.value = withContext(Dispatchers.Default) {
        renderConversation(state)
    }
}
