/*
 * Content-type function that returns null for every item it gets.
 */
package dev.selsalio

object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
