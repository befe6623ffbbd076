package dev.selsalio

import okhttp3.Call

/**
 * Bound reference to AttachmentUploadTicket.bind; the receiver must be an AttachmentUploadTicket.
 */
internal class AttachmentBind(private val receiver: Any) : (Call) -> Unit {
    override fun invoke(call: Call) = (receiver as AttachmentUploadTicket).bind(call)
}
