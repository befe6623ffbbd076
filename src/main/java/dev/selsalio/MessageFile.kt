/*
 * Describes one file listed in a message's files by its id, name and kind.
 */
package dev.selsalio

data class MessageFile(val id: String, val name: String, val kind: String)
