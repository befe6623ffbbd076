/*
 * Watches the list's scroll progress, forward-scroll ability and user-scrolling flag, passing each
 * changed triple to the follow collector; collection suspends until the job is cancelled.
 */
package dev.selsalio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

suspend fun chatPageFollowJob(list: LazyListState, userScrolling: MutableState<Boolean>, followLatest: MutableState<Boolean>) {
    snapshotFlow {
        Triple(list.isScrollInProgress, list.canScrollForward, userScrolling.value)
    }.collect(ChatPageFollowFlowCollector(followLatest, userScrolling))
}
