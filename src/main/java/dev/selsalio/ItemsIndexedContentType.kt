/*
 * Content-type function that returns the same null type for every message index.
 */
package dev.selsalio

class ItemsIndexedContentType(private val items: List<Message>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
