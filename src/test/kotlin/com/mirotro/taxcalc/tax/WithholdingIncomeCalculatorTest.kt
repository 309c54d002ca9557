/*
 * Checks WithholdingIncomeCalculator per income type (expense deduction, bracket, tax, annual
 * amount) and FlatRateIncomeCalculator for flat-rate income.
 */
package com.mirotro.taxcalc.tax

import com.mirotro.taxcalc.tax.WithholdingIncomeType.LABOR
import com.mirotro.taxcalc.tax.WithholdingIncomeType.MANUSCRIPT
import com.mirotro.taxcalc.tax.WithholdingIncomeType.ROYALTY
import org.junit.Assert.assertEquals
import org.junit.Test

class WithholdingIncomeCalculatorTest {

    private fun calc(type: WithholdingIncomeType, income: Double) = WithholdingIncomeCalculator.calculate(type, income)

    @Test
    fun expenseIsFlat800UpTo4000ThenTwentyPercent() {
        assertEquals(800.0, calc(LABOR, 4_000.0).expenseDeducted, 0.0)
        assertEquals(800.2, calc(LABOR, 4_001.0).expenseDeducted, 0.0)
        // Taxable income is 4,001 − 800.2 = 3,200.8, and 3,200.8 × 20% = 640.16.
        assertEquals(640.16, calc(LABOR, 4_001.0).tax, 0.0)
    }

    @Test
    fun laborUsesThirtyAndFortyPercentBrackets() {
        // 30,000 → 24,000 × 30% − 2,000; 100,000 → 80,000 × 40% − 7,000
        assertEquals(5_200.0, calc(LABOR, 30_000.0).tax, 0.0)
        assertEquals(0.40, calc(LABOR, 100_000.0).bracket.rate, 0.0)
        assertEquals(25_000.0, calc(LABOR, 100_000.0).tax, 0.0)
    }

    @Test
    fun manuscriptTaxesSeventyPercentAndCounts56PercentAnnually() {
        val r = calc(MANUSCRIPT, 10_000.0)
        // 10,000 less 20% expense is 8,000, and 8,000 × 70% = 5,600; the tax is 5,600 × 20% =
        // 1,120.
        assertEquals(5_600.0, r.taxableIncome, 0.0)
        assertEquals(1_120.0, r.tax, 0.0)
        assertEquals(5_600.0, r.annualIncluded, 0.0)
    }

    @Test
    fun royaltyIsFlatTwentyPercentEvenAboveLaborBrackets() {
        val r = calc(ROYALTY, 100_000.0)
        // 100,000 less 20% is 80,000, and 80,000 × 20% = 16,000, not the 25,000 that labor income
        // pays at 40%.
        assertEquals(16_000.0, r.tax, 0.0)
        assertEquals(80_000.0, r.annualIncluded, 0.0)
    }

    @Test
    fun flatRateTaxesWholeAmountAndIgnoresNegatives() {
        // No expense is deducted, so 10,000 × 20% = 2,000; negative income yields zero tax.
        assertEquals(2_000.0, FlatRateIncomeCalculator.dividendIncome(10_000.0).tax, 0.0)
        assertEquals(0.0, FlatRateIncomeCalculator.incidentalIncome(-50.0).tax, 0.0)
    }
}
