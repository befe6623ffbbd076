package dev.selsalio

/**
 * Function value that casts its receiver to SecureStore and reads a key.
 */
internal class SecureStoreGet(private val receiver: Any) : (String) -> String? {
    override fun invoke(key: String): String? = (receiver as SecureStore).get(key)
}
