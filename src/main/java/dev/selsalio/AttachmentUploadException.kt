package dev.selsalio

import java.io.IOException

/** Rejection of one upload with the given [status]. */
class AttachmentUploadException(val status: Int) : IOException("Upload rejected: $status")
