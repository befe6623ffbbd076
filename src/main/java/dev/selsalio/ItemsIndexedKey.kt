package dev.selsalio

/**
 * Adapts an (index, message) key function to the index-only form; index must be within items.
 */
class ItemsIndexedKey(private val key: (Int, Message) -> Any?, private val items: List<Message>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
