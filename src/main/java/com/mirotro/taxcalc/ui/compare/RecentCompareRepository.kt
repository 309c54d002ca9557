/*
 * Builds the list of snapshots that the compare screen chooses from, merging quick-tab saves and
 * generic history entries into one shape. Quick entries are copied field by field. Generic entries
 * are read from a params map, and any missing tax or net is filled in by a fresh withholding
 * calculation. The merged list is ordered newest first and de-duplicated by id.
 */
package com.mirotro.taxcalc.ui.compare

import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.store.QuickCalcHistoryStore
import com.mirotro.taxcalc.tax.ComprehensiveIncomeCalculator
import com.mirotro.taxcalc.tax.SalaryInput
import com.mirotro.taxcalc.ui.main.QuickSalaryFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 从两套历史来源聚合为统一快照列表：
 *
 * 1. QuickCalcHistoryStore（五项核心字段 + 时间戳）
 * 2. HistoryStore（params 字典里按 key 拿 gross/social/special/months）
 *
 * 记录里有 tax/net 时直接使用，否则重算；解析不到月份时默认 12。解析不到 gross 的条目直接跳过。
 */
object RecentCompareRepository {

    fun loadSnapshots(): List<RecentCompareSnapshot> {
        // Quick records carry no month count and are always treated as 12 months. Their id is the
        // toolId that the quick tab gives the same save in HistoryStore, so the two merge below.
        val fromQuick = QuickCalcHistoryStore.load().map {
            RecentCompareSnapshot(
                id = "${QuickSalaryFragment.TOOL_QUICK_PREFIX}${it.savedAtMillis}",
                label = formatTime(it.savedAtMillis),
                timestamp = it.savedAtMillis,
                gross = it.gross,
                social = it.social,
                special = it.special,
                tax = it.tax,
                net = it.net,
                months = 12,
            )
        }

        // Entries with neither a "gross" nor a "salary" key are dropped here.
        val fromGeneric = HistoryStore.load().mapNotNull { fromHistory(it) }
        // sortedBy is stable, and asReversed turns the list into newest first. distinctBy keeps
        // the first entry for each id, so the later timestamp wins. On equal timestamps the
        // generic entry wins, because it came after the quick entry before the reversal.
        return (fromQuick + fromGeneric)
            .sortedBy { it.timestamp }
            .asReversed()
            .distinctBy { it.id }
    }

    private fun fromHistory(record: HistoryRecord): RecentCompareSnapshot? {
        val p = record.params
        val gross = p["gross"] ?: p["salary"] ?: return null
        val social = p["social"] ?: 0.0
        val special = p["special"] ?: 0.0
        // toInt truncates, then the result is clamped to 1–12. For example, 0.0 becomes 1 and 14.7
        // becomes 14 and then 12.
        val months = (p["months"] ?: 12.0).toInt().coerceIn(1, 12)

        val tax = p["tax"]
        val net = p["net"]

        // This calculation runs even when both tax and net are stored. Its results are used only
        // as fallbacks.
        val computed = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(gross, months, social, special)
        )
        return RecentCompareSnapshot(
            id = record.toolId,
            label = formatTime(record.timestamp),
            timestamp = record.timestamp,
            gross = gross,
            social = social,
            special = special,
            tax = tax ?: computed.taxThisMonth,
            net = net ?: computed.netIncome,
            months = months,
        )
    }

    private fun formatTime(ms: Long): String {
        // Locale.CHINA fixes only the locale. The time zone is the device default.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        return sdf.format(Date(ms))
    }
}
