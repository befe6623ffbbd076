/*
 * Click handler for one question entry: it stores the entry's index as a float position, marks the
 * question as pending, requests history for its turn, then closes the question list.
 */
package dev.selsalio

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ChatPageQuestionClick(
    private val index: Int,
    private val question: JSONObject,
    private val client: BridgeClient,
    private val questionPosition: MutableFloatState,
    private val questionPending: MutableState<JSONObject?>,
    private val questionsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        questionPosition.floatValue = index.toFloat()
        questionPending.value = question
        val turn = question.getString("turn")
        val item = question.optString("item")
        // optString returns an empty string when "item" is absent, and a blank item is passed as
        // null instead.
        client.history(turn, item = item.ifBlank { null })
        questionsOpen.value = false
    }
}
