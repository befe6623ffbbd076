/*
 * Turns a key function of index and item into an index-only list key.
 */
package dev.selsalio

import org.json.JSONObject

class SessionsPageItemKey(
    private val key: (Int, JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
