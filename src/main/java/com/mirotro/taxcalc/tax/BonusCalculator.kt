/*
 * Compares the tax on an annual bonus taxed on its own with the tax when it is merged into the
 * year's comprehensive income, and recommends the cheaper way. The standalone way finds the
 * monthly bracket from bonus / 12 but applies that rate to the whole bonus. The merged way takes
 * the difference between annual-table tax with and without the bonus.
 */
package com.mirotro.taxcalc.tax

import kotlin.math.max

/** 全年一次性奖金计税方式：单独计税 / 并入当年综合所得。 */
enum class MergeChoice { STANDALONE, MERGED }

/**
 * 全年一次性奖金两种计税方式对比（单独计税政策执行至 2027 年底）：
 * 单独计税按「奖金 ÷ 12」查月度税率表，对奖金全额计税；
 * 并入综合所得时，税额为并入前后年度应纳税额之差。
 */
object BonusCalculator {

    private const val BASIC_DEDUCTION_ANNUAL = 60_000.0

    fun calculate(input: BonusInput): BonusResult {
        val bonus = input.bonusAmount.coerceAtLeast(0.0)
        val bracket = TaxTables.MONTHLY.bracketOf(bonus / 12)
        // Example: a bonus of 36,000 is 3,000 a month, which falls in the 3% bracket with no quick
        // deduction, so the tax is 1,080.
        val standaloneTax = Money.round(max(0.0, bonus * bracket.rate - bracket.quickDeduction))

        val otherTaxable = max(
            0.0,
            input.otherComprehensiveIncome - BASIC_DEDUCTION_ANNUAL - input.socialInsuranceAnnual -
                input.specialDeductionAnnual - input.otherDeductionAnnual,
        )
        val mergedTax = Money.round(
            TaxTables.ANNUAL.taxOf(otherTaxable + bonus) - TaxTables.ANNUAL.taxOf(otherTaxable),
        )
        // A tie recommends STANDALONE; MERGED is chosen only when its tax is strictly lower.
        return BonusResult(
            standaloneTax = standaloneTax,
            standaloneNet = Money.round(bonus - standaloneTax),
            mergedTax = mergedTax,
            mergedNet = Money.round(bonus - mergedTax),
            mergedMinusStandalone = Money.round(mergedTax - standaloneTax),
            standaloneBracket = bracket,
            recommended = if (mergedTax < standaloneTax) MergeChoice.MERGED else MergeChoice.STANDALONE,
        )
    }
}
