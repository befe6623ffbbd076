package dev.selsalio

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SecureStore.get; invoke throws unless the receiver is a SecureStore.
 */
internal class SecureStoreGet(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SecureStore::class.java,
    "get",
    "get(Ljava/lang/String;)Ljava/lang/String;",
    0
), Function1<String, String?> {
    override fun invoke(key: String): String? = (receiver as SecureStore).get(key)
}
