/*
 * Immutable value of four strings with data-class equality, copy and destructuring.
 */
package dev.selsalio

data class AnsweredQuestion(
    val method: String,
    val thread: String,
    val turn: String,
    val requestId: String,
)
