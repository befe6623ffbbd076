/*
 * Immutable value holding one question's text, selection rules and answer options.
 */
package dev.selsalio

data class ChoiceQuestion(
    val id: String,
    val header: String,
    val question: String,
    val multiSelect: Boolean,
    val allowOther: Boolean,
    val options: List<QuestionOption>,
)
