/*
 * Estimates dividend income tax at a flat rate and returns the tax, the net income and the applied
 * rate as display rows.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.FlatRateIncomeCalculator

internal object DividendRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        val grossIncome = params["income"] ?: 0.0
        // The displayed rate comes from the calculator's result, not from a constant here, so the
        // rate row stays in step with the tax that was actually computed.
        val result = FlatRateIncomeCalculator.dividendIncome(grossIncome)
        return listOf(
            ResultRow("应缴税额", ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow("税后所得", ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow("适用税率", ToolRegistry.percent(result.rate)),
            ResultRow(
                "提示",
                "上市公司股息红利另有差别化政策（持股超 1 年免税、1 个月至 1 年 10%），本页按 20% 上限估算",
                RowStyle.CAPTION,
            ),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION),
        )
    }
}
