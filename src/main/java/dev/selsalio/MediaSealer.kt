/*
 * Adapts SecureStore.sealBytes to a (key, bytes) function.
 */
package dev.selsalio

internal class MediaSealer(
    private val store: SecureStore
) : (String, ByteArray) -> ByteArray {
    override fun invoke(key: String, bytes: ByteArray): ByteArray = store.sealBytes(key, bytes)
}
