/*
 * Keeps recent calculation records as one JSON array string under a single MMKV key. load parses
 * that string back into HistoryRecord objects, and add builds a new list from load's result and
 * writes it back through persist. A new record replaces any stored record with the same toolId,
 * and the list is kept newest first and capped at MAX_RECORDS. Each record's params are stored as
 * a nested JSON object of numbers.
 */
package com.mirotro.taxcalc.store

import com.mirotro.taxcalc.util.MMKVStore
import org.json.JSONArray
import org.json.JSONObject

object HistoryStore {
    private const val KEY_HISTORY = "calc_history"
    private const val KEY_TOOL_ID = "toolId"
    private const val KEY_TITLE = "title"
    private const val KEY_SUMMARY = "summary"
    private const val KEY_TIMESTAMP = "timestamp"
    private const val KEY_PARAMS = "params"
    const val MAX_RECORDS = 10

    fun load(): List<HistoryRecord> {
        val raw = MMKVStore.getString(KEY_HISTORY, "")
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                HistoryRecord(
                    toolId = obj.optString(KEY_TOOL_ID),
                    title = obj.optString(KEY_TITLE),
                    summary = obj.optString(KEY_SUMMARY),
                    timestamp = obj.optLong(KEY_TIMESTAMP),
                    params = parseParams(obj.optJSONObject(KEY_PARAMS)),
                )
            }
        } catch (e: Exception) {
            // Corrupt data: drop it and start over
            MMKVStore.remove(KEY_HISTORY)
            emptyList()
        }
    }

    fun add(record: HistoryRecord): List<HistoryRecord> {
        // The new record is placed first, then the list is sorted by timestamp and trimmed. With
        // ten stored records for other tools, the oldest of the eleven is dropped, and that is the
        // new record if its timestamp is the oldest.
        val updated = (listOf(record) + load().filter { it.toolId != record.toolId })
            .sortedByDescending { it.timestamp }
            .take(MAX_RECORDS)
        persist(updated)
        return updated
    }

    fun clear() {
        MMKVStore.remove(KEY_HISTORY)
    }

    private fun persist(records: List<HistoryRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject().apply {
                    put(KEY_TOOL_ID, record.toolId)
                    put(KEY_TITLE, record.title)
                    put(KEY_SUMMARY, record.summary)
                    put(KEY_TIMESTAMP, record.timestamp)
                    put(KEY_PARAMS, JSONObject().apply {
                        // org.json rejects NaN or infinite doubles with an exception, so add fails
                        // before anything is written.
                        record.params.forEach { (key, value) -> put(key, value) }
                    })
                }
            )
        }
        MMKVStore.putString(KEY_HISTORY, array.toString())
    }

    private fun parseParams(obj: JSONObject?): Map<String, Double> {
        if (obj == null) return emptyMap()
        val result = linkedMapOf<String, Double>()
        // A value that is not numeric becomes 0.0. The linked map keeps the order in which keys()
        // returns the keys.
        obj.keys().forEach { key -> result[key] = obj.optDouble(key, 0.0) }
        return result
    }
}
