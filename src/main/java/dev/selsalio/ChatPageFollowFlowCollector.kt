/*
 * Turns each snapshot of scroll-in-progress, can-scroll-forward and the user-scrolling flag into
 * the follow-latest setting, acting only while the user flag is set.
 */
package dev.selsalio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class ChatPageFollowFlowCollector(private val followLatest: MutableState<Boolean>, private val userScrolling: MutableState<Boolean>) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val scrolling = value.first
        val forward = value.second
        val user = value.third
        if (user) {
            // Following turns back on once the list cannot scroll further forward, that is, when
            // it rests at the end.
            followLatest.value = !forward
            // The user flag is cleared once scrolling stops, so later emissions change nothing
            // until it is set again.
            if (!scrolling) {
                userScrolling.value = false
            }
        }
    }
}
