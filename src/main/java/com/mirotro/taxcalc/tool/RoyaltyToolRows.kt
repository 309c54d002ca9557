/*
 * Produces the royalty-income rows. "income" is passed with the ROYALTY type to
 * WithholdingIncomeCalculator.calculate, and ToolRegistry formats the resulting tax, net income,
 * deduction, taxable base and annual amount.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.WithholdingIncomeCalculator
import com.mirotro.taxcalc.tax.WithholdingIncomeType

/** 特许权使用费所得 */
internal object RoyaltyToolRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(p: Map<String, Double>): List<ResultRow> {
        // A missing "income" key counts as zero, and the rate row is the fixed text "20%" rather
        // than a value from r.
        val income = p["income"] ?: 0.0
        val r = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.ROYALTY, income)
        return listOf(
            ResultRow("本次应预扣税额", ToolRegistry.yuan(r.tax), RowStyle.HIGHLIGHT),
            ResultRow("税后收入", ToolRegistry.yuan(r.netIncome), RowStyle.POSITIVE),
            ResultRow("减除费用", ToolRegistry.yuan(r.expenseDeducted)),
            ResultRow("收入额（计税基数）", ToolRegistry.yuan(r.taxableIncome)),
            ResultRow("预扣税率", "20%"),
            ResultRow("次年汇算计入综合所得", ToolRegistry.yuan(r.annualIncluded)),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION)
        )
    }
}
