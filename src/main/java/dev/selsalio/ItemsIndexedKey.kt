package dev.selsalio

import kotlin.jvm.internal.Lambda

/**
 * Adapts an (index, message) key function to the index-only form; p1 must be within items.
 */
class ItemsIndexedKey(private val key: (Int, Message) -> Any?, private val items: List<Message>) : Function1<Int, Any?>, Lambda<Any?>(1) {
    override fun invoke(p1: Int): Any? {
        return key(p1, items[p1])
    }
}
