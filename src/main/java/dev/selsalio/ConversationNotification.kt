/*
 * Immutable record of a notification's id, kind, thread, title and computer id and name.
 */
package dev.selsalio

data class ConversationNotification(val id: String, val kind: String, val thread: String, val title: String, val computerId: String, val computerName: String)
