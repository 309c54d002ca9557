/*
 * Taxes dividend-type income and incidental income at a flat 20% of the whole amount. Both public
 * entry points call one helper, so they give identical results for the same input; for example,
 * 1,000 gives tax 200 and net 800.
 */
package com.mirotro.taxcalc.tax

/** 比例税率计税结果，rate 为小数。 */
data class FlatRateResult(val tax: Double, val netIncome: Double, val rate: Double)

/**
 * 利息股息红利所得、偶然所得：以每次收入额全额为应纳税所得额，适用 20% 比例税率。
 */
object FlatRateIncomeCalculator {

    private const val RATE = 0.20

    fun dividendIncome(income: Double): FlatRateResult = flat(income)

    fun incidentalIncome(income: Double): FlatRateResult = flat(income)

    private fun flat(income: Double): FlatRateResult {
        // Negative amounts count as zero.
        val x = income.coerceAtLeast(0.0)
        val tax = Money.round(x * RATE)
        return FlatRateResult(tax = tax, netIncome = Money.round(x - tax), rate = RATE)
    }
}
