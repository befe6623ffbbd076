package dev.selsalio

/**
 * An image attached to a message; the id is the 64-hex media id the gateway serves it under.
 */
data class MessageImage(val id: String, val name: String)
