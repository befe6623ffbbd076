package dev.selsalio

/** Local state of one attachment transfer. */
data class AttachmentTransfer(
    val id: String,
    val name: String,
    val phase: String = "uploading",
    val error: String? = null,
)
