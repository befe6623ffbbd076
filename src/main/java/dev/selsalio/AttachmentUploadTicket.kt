package dev.selsalio

import okhttp3.Call

/**
 * Cancellation witness for one upload.
 *
 * The scope captures the reading scope under which the upload was issued; the thread captures
 * where the result may be sent.
 */
class AttachmentUploadTicket(
    val id: String,
    private val scope: String,
    private val thread: String,
) {
    private var call: Call? = null

    @Volatile
    var cancelled = false
        private set

    @Synchronized
    fun bind(value: Call) {
        call = value
        // A call bound after cancel() is cancelled at once, so a late bind cannot escape
        // cancellation.
        if (cancelled) value.cancel()
    }

    /** Sticky cancellation: a call bound afterwards is cancelled as well. */
    @Synchronized
    fun cancel() {
        cancelled = true
        call?.cancel()
    }

    /**
     * False once cancelled, or when the thread or the computer's reading scope differs from the
     * captured one.
     */
    fun matches(computer: Computer?, selectedThread: String?): Boolean =
        !cancelled && selectedThread == thread && (computer?.let(::readingScope)) == scope
}
