package dev.selsalio

import org.json.JSONObject

// Keeps the parsed messages of the four most recently used snapshots, matched by identity.
internal object MessageCache {
    private val entries = ArrayDeque<Pair<JSONObject, List<Message>>>()
    /**
     * Matches by reference, so an equal but distinct snapshot object misses.
     */
    @Synchronized fun get(snapshot: JSONObject) = entries.firstOrNull { it.first === snapshot }?.second
    @Synchronized fun put(snapshot: JSONObject, messages: List<Message>) {
        // Dropping any earlier entry first keeps one entry per snapshot.
        entries.removeAll { it.first === snapshot }
        entries.addFirst(snapshot to messages)
        // Keeps at most four, evicting the oldest insertions.
        while (entries.size > 4) entries.removeLast()
    }
}
