package com.mirotro.taxcalc.store

/** 一条计算历史：工具 id、标题、摘要、时间戳与当时的输入值。 */
data class HistoryRecord(
    val toolId: String,
    val title: String,
    val summary: String,
    val timestamp: Long,
    val params: Map<String, Double>,
)
