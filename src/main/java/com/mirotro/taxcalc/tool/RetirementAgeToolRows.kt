/*
 * Maps category and birth-date entries to a retirement date. The inputs become a WorkerCategory
 * and an integer year and month for RetirementAgeCalculator.calculate. The result's new and
 * original dates, delay and category rules are shown as rows.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.RetirementAgeCalculator
import com.mirotro.taxcalc.tax.WorkerCategory

/** 延迟退休年龄计算 */
internal object RetirementAgeToolRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(p: Map<String, Double>): List<ResultRow> {
        val categories = WorkerCategory.values()
        // "category" is an index into WorkerCategory.values(); a fraction is truncated, and an
        // index below zero or past the end falls back to MALE_SIXTY.
        val cat = categories.getOrNull(((p["category"] ?: 0.0).toInt())) ?: WorkerCategory.MALE_SIXTY
        // Missing birth fields default to January 1980, and decimals are truncated, so 3.9 becomes
        // month 3.
        val y = (p["birth_year"] ?: 1980.0).toInt()
        val m = (p["birth_month"] ?: 1.0).toInt()
        val r = RetirementAgeCalculator.calculate(y, m, cat)
        return listOf(
            ResultRow("法定退休年月", "${r.retireYear} 年 ${r.retireMonth} 月", RowStyle.HIGHLIGHT),
            ResultRow("原法定退休年月", "${r.originalRetireYear} 年 ${r.originalRetireMonth} 月"),
            ResultRow("延迟月数", "${r.delayMonths} 个月"),
            ResultRow("职工类别", with(ToolRegistry) { r.category.displayName() }),
            ResultRow("提示", "2025 年 1 月起实施渐进式延迟退休：每 ${r.category.delayStepMonths} 个月延迟 1 个月，最多延迟 ${r.category.maxDelayMonths} 个月（${r.category.originalAge} 岁 → ${r.category.targetAge} 岁）", RowStyle.CAPTION)
        )
    }
}
