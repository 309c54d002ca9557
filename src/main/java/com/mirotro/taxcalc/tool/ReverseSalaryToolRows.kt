/*
 * Finds the pre-tax monthly salary behind a target net salary. It then recomputes withholding on
 * that salary so the rows can show the matching monthly tax, cumulative taxable income and rate.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.ComprehensiveIncomeCalculator
import com.mirotro.taxcalc.tax.SalaryInput

/** 反算工资（净工资→税前） */
internal object ReverseSalaryToolRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(p: Map<String, Double>): List<ResultRow> {
        val netTarget = p["net_target"] ?: 0.0
        // Months are truncated and clamped to 1..12, so 0 becomes 1 and 15 becomes 12.
        val months = ((p["months"] ?: 12.0).toInt()).coerceIn(1, 12)
        val social = p["social"] ?: 0.0
        val special = p["special"] ?: 0.0

        val preTax = ComprehensiveIncomeCalculator.reverseFromNetSalary(netTarget, months, social, special)
        // The solved salary is fed back through cumulativeWithholding with the same months, social
        // and special values, so the tax rows describe exactly the salary shown above them.
        val input = SalaryInput(preTax, months, social, special)
        val r = ComprehensiveIncomeCalculator.cumulativeWithholding(input)

        return listOf(
            ResultRow("对应税前月薪", ToolRegistry.yuan(preTax), RowStyle.HIGHLIGHT),
            ResultRow("对应全年税前", ToolRegistry.yuan(preTax * months), RowStyle.POSITIVE),
            ResultRow("每月应缴个税", ToolRegistry.yuan(r.taxThisMonth)),
            ResultRow("累计应纳税所得额", ToolRegistry.yuan(r.taxableCumulative)),
            ResultRow("适用预扣率", ToolRegistry.percent(r.bracket.rate)),
            ResultRow("提示", "按等额发放、累计预扣预缴口径二分求解，与工资条上的个税可能存在极小分位差异", RowStyle.CAPTION),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION)
        )
    }
}
