package dev.selsalio

/**
 * Function value that casts its receiver to SecureStore and writes a key.
 */
internal class SecureStorePut(private val receiver: Any) : (String, String?) -> Unit {
    override fun invoke(key: String, value: String?) = (receiver as SecureStore).put(key, value)
}
