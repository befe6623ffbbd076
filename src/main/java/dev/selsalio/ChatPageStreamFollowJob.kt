package dev.selsalio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

suspend fun chatPageStreamFollowJob(messages: List<Message>, atLatest: Boolean, list: LazyListState, followLatestDelegate: MutableState<Boolean>, draggedDelegate: State<Boolean>) {
    if (messages.isEmpty() || !shouldFollowStream(followLatestDelegate.value, atLatest, draggedDelegate.value, list.isScrollInProgress)) {
        return
    }
    // Wait a frame for new content to lay out, then re-check because the user may have started
    // dragging.
    withFrameNanos { }
    if (shouldFollowStream(followLatestDelegate.value, atLatest, draggedDelegate.value, list.isScrollInProgress)) {
        scrollToLatestContent(list)
    }
}
