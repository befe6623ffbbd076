/*
 * Keeps one JSON chat document in step with an event feed: a chat.state event replaces the held
 * document and revision, and each chat.delta must build on exactly that revision, applying its ops
 * in order to produce the next state. Events of other types pass through accept unchanged, while
 * state or delta events for another thread or stream id fixed by reset come back as null. Both
 * public methods are synchronized, so the document, revision and broken flag change together under
 * the instance lock.
 */
package dev.selsalio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies `chat.state` snapshots and sequential `chat.delta` patches, turning each accepted
 * delta into a merged `chat.state` event. A failed patch breaks the stream until the next snapshot.
 */
class SnapshotStream {
    private var expectedThread: String? = null
    private var expectedID: String? = null
    private var current: JSONObject? = null
    private var revision = 0L
    /**
     * Set when a delta fails; later deltas return null until a chat.state clears it.
     */
    private var broken = false

    @Synchronized
    fun reset(thread: String? = null, id: String? = null) {
        expectedThread = thread
        expectedID = id
        current = null
        revision = 0
        broken = false
    }

    @Synchronized
    fun accept(event: JSONObject): JSONObject? {
        val type = event.optString("type")
        if (type != "chat.state" && type != "chat.delta") return event
        val data = event.getJSONObject("data")
        if (expectedThread != null && data.optString("id") != expectedThread) return null
        if (data.has("streamID") && expectedID != null && data.optString("streamID") != expectedID) return null
        if (type == "chat.state") {
            current = data
            revision = data.optLong("streamRevision")
            broken = false
            return event
        }
        if (broken) return null
        return try {
            // A delta must follow the held revision by exactly one: with revision 4, only base 4
            // with streamRevision 5 passes, and a missing field reads as -1 and fails.
            check(
                current != null &&
                    data.optLong("base", -1) == revision &&
                    data.optLong("streamRevision", -1) == revision + 1
            )
            var root: Any = current!!
            val operations = objects(data.optJSONArray("ops"))
            for (operation in operations) root = apply(root, operation)
            // The cast throws if a set with an empty path replaced the root with a non-object,
            // which also breaks the stream; the held document changes only after every op
            // succeeded.
            val merged = jsonCopy(root as JSONObject).put("streamRevision", data.getLong("streamRevision"))
            current = merged
            revision = data.getLong("streamRevision")
            JSONObject().put("type", "chat.state").put("data", merged)
        } catch (error: Exception) {
            broken = true
            throw error
        }
    }

    private fun apply(root: Any, operation: JSONObject): Any {
        val path = operation.getJSONArray("path")
        require(path.length() <= 24)
        val operationName = operation.getString("op")
        // A missing value becomes JSONObject.NULL, so a set without one stores JSON null.
        val value = operation.opt("value") ?: JSONObject.NULL
        return visit(path, operationName, value, root, 0)
    }

    private fun visit(
        path: JSONArray,
        operation: String,
        value: Any,
        current: Any?,
        depth: Int
    ): Any {
        if (depth == path.length()) {
            return when (operation) {
                "set" -> value
                "resize" -> {
                    require(current is JSONArray && value is Number)
                    val length = value.toInt()
                    // Resize can only keep or shorten: an array of 5 resized to 3 keeps elements 0
                    // to 2, while 6 is rejected.
                    require(length in 0..current.length())
                    JSONArray().apply { repeat(length) { put(current.opt(it)) } }
                }
                "append" -> {
                    require(current is String && value is String)
                    current + value
                }
                else -> error("invalid operation")
            }
        }
        val component = path.getString(depth)
        // Remove acts one level above its target, deleting the key from the parent object; inside
        // arrays or at the root it is rejected.
        return when (current) {
            is JSONObject -> jsonCopy(current).also { copy ->
                if (depth == path.length() - 1 && operation == "remove") copy.remove(component)
                else copy.put(component, visit(path, operation, value, current.opt(component), depth + 1))
            }
            is JSONArray -> {
                // Rejects signs and leading zeros such as -1 or 01; an index equal to the length
                // is allowed and adds one element at the end.
                require(component.matches(Regex("0|[1-9][0-9]*")))
                val index = component.toInt()
                require(index in 0..current.length())
                require(!(depth == path.length() - 1 && operation == "remove"))
                JSONArray().also { copy ->
                    repeat(current.length()) { copy.put(current.opt(it)) }
                    copy.put(index, visit(path, operation, value, current.opt(index), depth + 1))
                }
            }
            else -> throw IllegalArgumentException("Failed requirement.")
        }
    }
}
