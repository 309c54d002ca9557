/*
 * Computes deposit interest over a term in months, either as simple interest on the annual rate or
 * with monthly compounding at rate / 12, and reports the total and the whole-term return.
 */
package com.mirotro.taxcalc.tax

import kotlin.math.pow

/** @param annualRatePercent 年利率（百分数，如 2.6） */
data class DepositInput(
    val principal: Double,
    val annualRatePercent: Double,
    val months: Int,
    val compound: Boolean,
)

/** effectiveRate 为整个存期的收益率（利息 ÷ 本金），不是年化。 */
data class DepositResult(val totalAmount: Double, val interest: Double, val effectiveRate: Double)

/** 存款利息：单利到期一次性还本付息，或按月复利。 */
object DepositCalculator {

    fun calculate(input: DepositInput): DepositResult {
        val p = input.principal
        val rate = input.annualRatePercent.coerceAtLeast(0.0) / 100.0
        val months = input.months.coerceAtLeast(0)
        val interest = if (input.compound) {
            // Example: 10,000 at 2.4% for 12 months compounds at 0.2% a month to about 242.66 of
            // interest, against 240 with simple interest.
            Money.round(p * (1 + rate / 12).pow(months) - p)
        } else {
            Money.round(p * rate * months / 12)
        }
        return DepositResult(
            totalAmount = Money.round(p + interest),
            interest = interest,
            effectiveRate = if (p <= 0.0) 0.0 else interest / p,
        )
    }
}
