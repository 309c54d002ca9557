/*
 * Produces the manuscript-income rows. It passes "income" with the MANUSCRIPT type to
 * WithholdingIncomeCalculator.calculate, then formats the tax, net income, deduction, taxable base
 * and annual amount through ToolRegistry.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.WithholdingIncomeCalculator
import com.mirotro.taxcalc.tax.WithholdingIncomeType

/** 稿酬所得：按次减除费用，收入额按 70% 折算，税率 20% */
internal object ManuscriptToolRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(p: Map<String, Double>): List<ResultRow> {
        val income = p["income"] ?: 0.0
        // The rate row is the fixed text "20%", not a value taken from r, so it does not follow
        // the calculator's rate.
        val r = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.MANUSCRIPT, income)
        return listOf(
            ResultRow("本次应预扣税额", ToolRegistry.yuan(r.tax), RowStyle.HIGHLIGHT),
            ResultRow("税后收入", ToolRegistry.yuan(r.netIncome), RowStyle.POSITIVE),
            ResultRow("减除费用", ToolRegistry.yuan(r.expenseDeducted)),
            ResultRow("收入额减按 70%", ToolRegistry.yuan(r.taxableIncome)),
            ResultRow("预扣税率", "20%"),
            ResultRow("次年汇算计入综合所得", ToolRegistry.yuan(r.annualIncluded)),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION)
        )
    }
}
