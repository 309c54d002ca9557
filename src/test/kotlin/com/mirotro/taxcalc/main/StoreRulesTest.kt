/*
 * Tests of the rules of the two history stores: de-duplication by tool, the cap, ordering, and
 * reading corrupt data. Both stores keep their data in MMKV through the app context, so the tests
 * run under Robolectric.
 */
package com.mirotro.taxcalc.main

import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.store.QuickCalcHistoryStore
import com.mirotro.taxcalc.util.MMKVStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Storage belongs to the app (MMKV over the context), so these run under Robolectric too. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {

    @Test
    fun historyKeepsOneRecordPerToolNewestFirstAtMostTen() {
        (1..12).forEach { HistoryStore.add(HistoryRecord("t$it", "T$it", "", it.toLong(), emptyMap())) }
        // Re-adding t5 replaces the old t5 and puts it first. The cap of ten had already dropped
        // t1 and t2, so the list reads t5, t12..t6, t4, t3.
        HistoryStore.add(HistoryRecord("t5", "T5 again", "", 100, mapOf("x" to 1.0)))
        val kept = HistoryStore.load()
        assertEquals(listOf(5, 12, 11, 10, 9, 8, 7, 6, 4, 3).map { "t$it" }, kept.map { it.toolId })
        // The new t5 record's params replace the old ones.
        assertEquals(mapOf("x" to 1.0), kept.first().params)
    }

    @Test
    fun quickRecordsReadNewestFirst() {
        // Entries are appended in the order 2, 1, 3 and read back as 3, 2, 1. Order comes from
        // savedAtMillis, not from the order of appending.
        listOf(2L, 1L, 3L).forEach { QuickCalcHistoryStore.append(QuickCalcHistoryStore.Entry(1.0, 0.0, 0.0, 0.0, 1.0, it)) }
        assertEquals(listOf(3L, 2L, 1L), QuickCalcHistoryStore.load().map { it.savedAtMillis })
    }

    @Test
    fun corruptStoredDataReadsAsEmpty() {
        // Malformed JSON is written straight under the stores' keys.
        MMKVStore.putString("calc_history", "[{\"toolId\": broken")
        MMKVStore.putString("quick_calc_history", "{not a list}")
        assertEquals(0, HistoryStore.load().size)
        // Both stores read malformed data as empty lists instead of throwing.
        assertEquals(0, QuickCalcHistoryStore.load().size)
    }
}
