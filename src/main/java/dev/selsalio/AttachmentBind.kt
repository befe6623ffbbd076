package dev.selsalio

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import okhttp3.Call

/**
 * Bound reference to AttachmentUploadTicket.bind; the receiver must be an AttachmentUploadTicket.
 */
internal class AttachmentBind(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    AttachmentUploadTicket::class.java,
    "bind",
    "bind(Lokhttp3/Call;)V",
    0
), Function1<Call, Unit> {
    override fun invoke(call: Call) = (receiver as AttachmentUploadTicket).bind(call)
}
