/*
 * Estimates a basic monthly pension from "pension_base" and "months_served", assuming an average
 * contribution index of 1. It returns the monthly and yearly figures together with the inputs as
 * rows.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.Money

/**
 * 基础养老金估算（本人平均缴费指数 = 1）；输入：age(退休年龄), months_served(缴费月数), pension_base(缴费基数)。
 */
internal object RetirementPensionToolRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(p: Map<String, Double>): List<ResultRow> {
        val age = p["age"] ?: 60.0
        val base = p["pension_base"] ?: 0.0
        // Negative month counts are clamped to zero, so the pension cannot come out negative from
        // this term.
        val months = (p["months_served"] ?: 0.0).coerceAtLeast(0.0)
        val years = months / 12.0
        // The expression reduces to base itself.
        val averageSalary = base * 2.0 / 2.0  // 本人缴费基数代入"当地上年度在岗职工月平均工资"
        // Example: a base of 8000 and 180 months give 15 years, so 8000 × 15 × 0.01 = 1200 a month
        // and 14400 a year.
        val monthly = averageSalary * years * 0.01
        return listOf(
            ResultRow("估算月养老金", ToolRegistry.yuan(monthly), RowStyle.HIGHLIGHT),
            ResultRow("估算年养老金", ToolRegistry.yuan(monthly * 12), RowStyle.POSITIVE),
            ResultRow("退休年龄", "$age 岁"),
            ResultRow("缴费年限", "${Money.round(years)} 年"),
            ResultRow("计发基数（按缴费基数代入）", ToolRegistry.yuan(base)),
            ResultRow("提示", "本页按「本人平均缴费指数 = 1」估算基础养老金，未叠加社平工资增长、个人账户与过渡性养老金，仅作量级参考", RowStyle.CAPTION),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION)
        )
    }
}
