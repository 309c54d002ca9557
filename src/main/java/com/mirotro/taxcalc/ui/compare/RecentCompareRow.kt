package com.mirotro.taxcalc.ui.compare

/** 对比区单行：标签 + A 值 + B 值 + 变化值。 */
data class RecentCompareRow(
    val label: String,
    val valueA: String,
    val valueB: String,
    val delta: String,
    val emphasize: Boolean = false,
)
