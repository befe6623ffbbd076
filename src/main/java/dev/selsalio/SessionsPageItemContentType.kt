/*
 * Returns null as the content type for every valid index of items.
 */
package dev.selsalio

import org.json.JSONObject

class SessionsPageItemContentType(
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
