/*
 * Holds a draft answer to a ChoiceQuestion; each edit returns a new copy, unchanged for unknown
 * labels or disallowed text, and single-select keeps one label or nonblank typed text.
 */
package dev.selsalio

data class QuestionAnswer(
    val selected: List<String> = emptyList(),
    val other: String = ""
) {
    fun toggle(question: ChoiceQuestion, label: String) =
        if (question.options.none { it.label == label }) this else if (!question.multiSelect) QuestionAnswer(listOf(label)) else copy(selected = if (label in selected) selected - label else selected + label)
    fun type(question: ChoiceQuestion, value: String) =
        if (!question.allowOther) this else copy(selected = if (!question.multiSelect && value.isNotBlank()) emptyList() else selected, other = value)
}
