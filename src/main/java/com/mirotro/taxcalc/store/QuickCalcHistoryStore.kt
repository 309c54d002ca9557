/*
 * Stores recent quick-calculation results as a Gson list under one MMKV key, capped at ten
 * entries. append reads the current list through load and puts the new entry in front.
 */
package com.mirotro.taxcalc.store

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mirotro.taxcalc.util.MMKVStore

/**
 * 快速测算历史（MMKV）。
 */
object QuickCalcHistoryStore {

    private const val KEY = "quick_calc_history"
    private val gson = Gson()
    private val listType = object : TypeToken<List<Entry>>() {}.type

    data class Entry(
        val gross: Double,
        val social: Double,
        val special: Double,
        val tax: Double,
        val net: Double,
        val savedAtMillis: Long = System.currentTimeMillis(),
    )

    /**
     * Any parse error returns an empty list and leaves the stored string in place. The result is
     * sorted newest first by savedAtMillis.
     */
    fun load(): List<Entry> = runCatching {
        val raw = MMKVStore.getString(KEY, "").takeIf { it.isNotBlank() } ?: return emptyList()
        gson.fromJson<List<Entry>>(raw, listType) ?: emptyList()
    }.getOrElse { emptyList() }
        .sortedByDescending { it.savedAtMillis }
        .take(10)

    fun append(entry: Entry) {
        val next = (listOf(entry) + load()).take(10)
        MMKVStore.putString(KEY, gson.toJson(next))
    }
}
