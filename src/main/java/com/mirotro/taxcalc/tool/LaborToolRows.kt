/*
 * Builds the result rows for labor remuneration. The "income" entry goes to
 * WithholdingIncomeCalculator.calculate with the LABOR type. The tax, net income, deduction,
 * taxable base, bracket rate and annual amount it returns each become one row, which ToolRegistry
 * formats as yuan or percent.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.WithholdingIncomeCalculator
import com.mirotro.taxcalc.tax.WithholdingIncomeType

/** 劳务报酬：预扣预缴（20%~40%）+ 次年综合汇算影响 */
internal object LaborToolRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(p: Map<String, Double>): List<ResultRow> {
        val income = p["income"] ?: 0.0
        // The rate row reads r.bracket.rate instead of fixed text, so it follows whichever bracket
        // the calculator picked.
        val r = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, income)
        return listOf(
            ResultRow("本次应预扣税额", ToolRegistry.yuan(r.tax), RowStyle.HIGHLIGHT),
            ResultRow("税后收入", ToolRegistry.yuan(r.netIncome), RowStyle.POSITIVE),
            ResultRow("减除费用", ToolRegistry.yuan(r.expenseDeducted)),
            ResultRow("收入额（计税基数）", ToolRegistry.yuan(r.taxableIncome)),
            ResultRow("预扣税率", ToolRegistry.percent(r.bracket.rate)),
            ResultRow("次年汇算计入综合所得", ToolRegistry.yuan(r.annualIncluded)),
            ResultRow(
                "提示",
                "预扣按 20%~40% 预缴，次年汇算按 80% 计入综合所得，差额多在次年退还",
                RowStyle.CAPTION
            ),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION)
        )
    }
}
