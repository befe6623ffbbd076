/*
 * Adapts SecureStore.unsealBytes to a (key, bytes) function.
 */
package dev.selsalio

internal class MediaUnsealer(
    private val store: SecureStore
) : (String, ByteArray) -> ByteArray {
    override fun invoke(key: String, bytes: ByteArray): ByteArray = store.unsealBytes(key, bytes)
}
