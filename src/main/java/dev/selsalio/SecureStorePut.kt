package dev.selsalio

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound two-argument reference to SecureStore.put; a null value is forwarded as given.
 */
internal class SecureStorePut(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    SecureStore::class.java,
    "put",
    "put(Ljava/lang/String;Ljava/lang/String;)V",
    0
), Function2<String, String?, Unit> {
    override fun invoke(key: String, value: String?) = (receiver as SecureStore).put(key, value)
}
