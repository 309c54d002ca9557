/*
 * Turns the "income" entry of the input map into display rows for incidental income.
 * FlatRateIncomeCalculator.incidentalIncome does the calculation, and ToolRegistry formats its
 * tax, net income and rate.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.FlatRateIncomeCalculator

/** 偶然所得：按次 20% 比例税率 */
internal object IncidentalToolRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(p: Map<String, Double>): List<ResultRow> {
        // A missing "income" key is treated as zero instead of failing.
        val income = p["income"] ?: 0.0
        val r = FlatRateIncomeCalculator.incidentalIncome(income)
        return listOf(
            ResultRow("应缴税额", ToolRegistry.yuan(r.tax), RowStyle.HIGHLIGHT),
            ResultRow("税后所得", ToolRegistry.yuan(r.netIncome), RowStyle.POSITIVE),
            ResultRow("适用税率", ToolRegistry.percent(r.rate)),
            ResultRow(
                "提示",
                "偶然所得指中奖、中彩、中奖彩票等，单独按 20% 比例税率计税，不并入综合所得",
                RowStyle.CAPTION
            ),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION)
        )
    }
}
