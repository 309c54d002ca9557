/*
 * Estimates the annual business income tax from gross income and cost. It passes both to
 * BusinessIncomeCalculator and maps the result, including its bracket's rate and quick deduction,
 * to display rows.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.BusinessIncomeCalculator

internal object BusinessRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        // Absent keys default to 0.0, so the calculator always receives two numbers, even before
        // the user has filled in both fields.
        val grossIncome = params["income"] ?: 0.0
        val cost = params["cost"] ?: 0.0
        // Every figure shown, including the income and cost echoed back, is read from this result
        // rather than from the raw params.
        val result = BusinessIncomeCalculator.calculate(grossIncome, cost)
        return listOf(
            ResultRow("应缴税额", ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow("税后所得", ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow("收入总额", ToolRegistry.yuan(result.grossIncome)),
            ResultRow("成本费用及损失", ToolRegistry.yuan(result.cost)),
            ResultRow("应纳税所得额", ToolRegistry.yuan(result.taxableIncome)),
            ResultRow("适用税率", ToolRegistry.percent(result.bracket.rate)),
            ResultRow("速算扣除数", ToolRegistry.yuan(result.bracket.quickDeduction)),
            ResultRow("提示", "经营所得按年计税，五级超额累进 5%~35%，不并入综合所得", RowStyle.CAPTION),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION),
        )
    }
}
