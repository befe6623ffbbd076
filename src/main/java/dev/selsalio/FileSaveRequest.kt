/*
 * Pairs a message file with a suspending loader that supplies its bytes on demand.
 */
package dev.selsalio

internal data class FileSaveRequest(val file: MessageFile, val load: suspend () -> ByteArray)
