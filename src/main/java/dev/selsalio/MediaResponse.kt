/*
 * Pairs a numeric status with body bytes, MIME type and revision, each empty unless given.
 */
package dev.selsalio

data class MediaResponse(val status: Int, val bytes: ByteArray = ByteArray(0), val mime: String = "", val revision: String = "")
