/*
 * Names each answer source and the method its replies use.
 */
package dev.selsalio

enum class QuestionProvider(val method: String) { CODEX("chat.question.respond"), CLAUDE("claude.question.respond") }
