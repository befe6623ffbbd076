/*
 * Jumps the list to its latest content after one frame, when messages exist and shouldFollowStream
 * allows it both before and after that frame.
 */
package dev.selsalio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

suspend fun chatPageStreamFollowJob(messages: List<Message>, atLatest: Boolean, list: LazyListState, followLatest: MutableState<Boolean>, dragged: State<Boolean>) {
    if (messages.isEmpty() || !shouldFollowStream(followLatest.value, atLatest, dragged.value, list.isScrollInProgress)) {
        return
    }
    withFrameNanos { }
    // Checked again because a drag or scroll that starts during the frame should stop the jump.
    if (shouldFollowStream(followLatest.value, atLatest, dragged.value, list.isScrollInProgress)) {
        scrollToLatestContent(list)
    }
}
