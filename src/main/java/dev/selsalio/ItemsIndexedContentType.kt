package dev.selsalio

import kotlin.jvm.internal.Lambda

class ItemsIndexedContentType(private val items: List<Message>) : Function1<Int, Any?>, Lambda<Any?>(1) {
    override fun invoke(index: Int): Any? {
        // The read is kept only for its bounds check. Every row still gets a null type.
        items[index]
        return null
    }
}
