/*
 * Fills accessibility semantics for a question row: the question text becomes the content
 * description, and the row is selected when its index equals the active question.
 */
package dev.selsalio

import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import org.json.JSONObject

internal class QuestionSemantics(
    private val question: JSONObject,
    private val index: Int,
    private val activeQuestion: State<Int>,
) {
    operator fun invoke(semantics: SemanticsPropertyReceiver) {
        val text = question.optString("text")
        semantics.contentDescription = text
        // activeQuestion is read each time this runs, so the selected flag follows its current
        // value.
        semantics.selected = index == activeQuestion.value
    }
}
