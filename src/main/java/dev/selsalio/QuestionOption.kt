/*
 * Pairs an option label with its description text for display.
 */
package dev.selsalio

data class QuestionOption(val label: String, val description: String)
