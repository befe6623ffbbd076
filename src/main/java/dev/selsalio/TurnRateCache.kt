package dev.selsalio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembered per-turn rates, grouped by scope and keyed by thread and turn ID. Each scope's rates
 * are loaded lazily through [load] and written back through [save] whenever they change.
 */
class TurnRateCache(
    private val load: (key: String) -> String?,
    private val save: (key: String, value: String?) -> Unit
) {
    private val byComputer = LinkedHashMap<String, JSONObject>()

    private fun storageKey(scope: String) = "$TURN_RATES_PREFIX$scope"
    /**
     * A JSON array keeps keys distinct even when IDs contain separators, e.g. ("a:b","c") and
     * ("a","b:c").
     */
    private fun recordKey(thread: String, turn: String) = JSONArray().put(thread).put(turn).toString()

    private fun entries(scope: String): JSONObject {
        var records = byComputer[scope]
        if (records == null) {
            // A failed load or an unparsable stored value starts the scope empty rather than
            // throwing.
            records = runCatching { load(storageKey(scope))?.let(::JSONObject) }.getOrNull() ?: JSONObject()
            byComputer[scope] = records
        }
        // Insertion order makes the first key the earliest loaded. The scope just added is last,
        // so it survives here.
        while (byComputer.size > MAX_TRACED_COMPUTERS) byComputer.remove(byComputer.keys.first())
        return records
    }

    /** The remembered rate for one turn, or null when none is remembered. */
    @Synchronized
    fun read(scope: String, thread: String, turn: String): Double? {
        val records = entries(scope)
        val rate = records.optDouble(recordKey(thread, turn))
        // optDouble gives NaN for a missing key, which the finite check turns into null.
        return rate.takeIf { it.isFinite() && it > 0 }
    }

    /**
     * Record one measured rate and persist the scope. Non-finite or non-positive rates are ignored,
     * and a rate equal to the remembered one is not written back.
     */
    @Synchronized
    fun remember(scope: String, thread: String, turn: String, rate: Double) {
        if (!rate.isFinite() || rate <= 0) return
        val records = entries(scope)
        val key = recordKey(thread, turn)
        // A missing key reads as NaN, and NaN never equals a rate, so new turns are always saved.
        if (records.optDouble(key) == rate) return
        records.put(key, rate)
        while (records.length() > MAX_RATES_PER_COMPUTER) records.remove(records.keys().next())
        save(storageKey(scope), records.toString())
    }

    /** Drop one scope's remembered rates, memory and storage alike. */
    @Synchronized
    fun forget(scope: String) {
        byComputer.remove(scope)
        save(storageKey(scope), null)
    }

    private companion object {
        const val TURN_RATES_PREFIX = "turn-rates:"

        /** Scopes held in memory; the earliest loaded beyond it are dropped. */
        const val MAX_TRACED_COMPUTERS = 4

        /** Remembered turns per scope; the oldest beyond it fall away. */
        const val MAX_RATES_PER_COMPUTER = 4_096
    }
}
