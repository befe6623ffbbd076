/*
 * Wraps AttachmentUploadTicket.bind as a function value that accepts an OkHttp Call.
 */
package dev.selsalio

import okhttp3.Call

/**
 * Bound reference to AttachmentUploadTicket.bind.
 */
internal class AttachmentBind(private val ticket: AttachmentUploadTicket) : (Call) -> Unit {
    override fun invoke(call: Call) = ticket.bind(call)
}
