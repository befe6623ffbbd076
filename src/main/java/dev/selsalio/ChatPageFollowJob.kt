package dev.selsalio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

suspend fun chatPageFollowJob(list: LazyListState, userScrollingDelegate: MutableState<Boolean>, followLatestDelegate: MutableState<Boolean>) {
    // Emits whenever any of the three values changes, including the user flag clearing.
    val flow = snapshotFlow {
        Triple(list.isScrollInProgress, list.canScrollForward, userScrollingDelegate.value)
    }
    flow.collect(ChatPageFollowFlowCollector(followLatestDelegate, userScrollingDelegate))
}
