package com.mirotro.taxcalc.ui.compare

/**
 * 统一的历史快照结构。两种来源（QuickCalcHistoryStore 与 HistoryStore params）
 * 都归一到这里，方便后面引擎只面对一种输入。
 */
data class RecentCompareSnapshot(
    val id: String,
    val label: String,
    val timestamp: Long,
    val gross: Double,
    val social: Double,
    val special: Double,
    val tax: Double,
    val net: Double,
    val months: Int,
)
