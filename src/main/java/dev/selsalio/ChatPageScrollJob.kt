/*
 * Scrolls the question list so the active question sits near the centre, skipping when no question
 * is active, scrubbing is on or a question is pending.
 */
package dev.selsalio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import org.json.JSONObject

suspend fun chatPageScrollJob(questionList: LazyListState, activeQuestion: State<Int>, questionScrubbing: MutableState<Boolean>, questionPending: MutableState<JSONObject?>, questionPosition: MutableFloatState) {
    val target = activeQuestion.value
    val checkedScrubbing = questionScrubbing.value
    if (target < 0 || checkedScrubbing || questionPending.value != null) {
        return
    }
    // The position is set first; waiting one frame lets layoutInfo catch up before the item count
    // is read.
    questionPosition.floatValue = target.toFloat()
    withFrameNanos { }
    // A target beyond the laid-out item count is left alone.
    if (target >= questionList.layoutInfo.totalItemsCount) {
        return
    }
    // Centre the target row in the viewport
    val viewport = questionList.layoutInfo.viewportEndOffset - questionList.layoutInfo.viewportStartOffset
    val first = questionList.layoutInfo.visibleItemsInfo.firstOrNull()
    // The first visible row's size stands in for the target's size, with 32 used when nothing is
    // visible.
    val item = if (first != null) first.size else 32
    // Example: a viewport of 800 and a row of 40 give (800 - 40) / 2 = 380, so the offset is -380;
    // a row taller than the viewport gives 0.
    val offset = -((viewport - item) / 2).coerceAtLeast(0)
    questionList.scrollToItem(target, offset)
}
