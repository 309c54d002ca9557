/*
 * Computes business-income tax by clamping income and cost, then looking up the bracket and tax
 * for the remaining taxable amount in TaxTables.BUSINESS, and reports the net income.
 */
package com.mirotro.taxcalc.tax

/**
 * 经营所得个税：应纳税所得额 = 收入 − 成本，
 * 直接对应纳税所得额走 [TaxTables.BUSINESS] 查表。
 */
object BusinessIncomeCalculator {

    /**
     * @param grossIncome 经营收入
     * @param cost        成本、费用、损失合计
     */
    fun calculate(grossIncome: Double, cost: Double): BusinessIncomeResult {
        val gi = grossIncome.coerceAtLeast(0.0)
        // 成本不能超过收入，否则纳税所得为负；超出部分 coerceIn 兜底
        val c = cost.coerceIn(0.0, gi)
        val taxable = (gi - c).coerceAtLeast(0.0)

        val bracket = TaxTables.BUSINESS.bracketOf(taxable)
        val tax = TaxTables.BUSINESS.taxOf(taxable)

        return BusinessIncomeResult(
            grossIncome = gi,
            cost = Money.round(c),
            taxableIncome = taxable,
            bracket = bracket,
            tax = tax,
            netIncome = Money.round(gi - tax),
        )
    }
}
