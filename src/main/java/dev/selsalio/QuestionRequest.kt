/*
 * One question request: its id, turn text and questions.
 */
package dev.selsalio

data class QuestionRequest(val id: String, val turn: String, val questions: List<ChoiceQuestion>)
