/*
 * Tests ComprehensiveIncomeCalculator's month-by-month cumulative withholding, and its reverse
 * from net salary back to gross.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class ComprehensiveIncomeCalculatorTest {

    /**
     * Month n of a year with 20,000 gross, 2,000 social insurance and no special deduction.
     */
    private fun month(n: Int) =
        ComprehensiveIncomeCalculator.cumulativeWithholding(SalaryInput(20_000.0, n, 2_000.0, 0.0))

    /** 13,000 taxable a month: cumulative 39,000 in month 3 crosses 36,000 (1,380 − 780 = 600). */
    @Test
    fun monthByMonthRunJumpsRateWhenCumulativeCrosses36000() {
        // Month 4: cumulative 52,000 × 10% − 2,520 = 2,680, less the 1,380 already withheld, gives
        // 1,300.
        assertEquals(listOf(390.0, 390.0, 600.0, 1_300.0), (1..4).map { month(it).taxThisMonth })
        assertEquals(listOf(0.03, 0.03, 0.10, 0.10), (1..4).map { month(it).bracket.rate })
        // Net is 20,000 − 2,000 − 600 = 17,400.
        assertEquals(17_400.0, month(3).netIncome, 0.0)
        // The effective rate divides cumulative tax by cumulative gross: 1,380 / (3 × 20,000).
        assertEquals(1_380.0 / 60_000.0, month(3).effectiveRate, 1e-12)
    }

    @Test
    fun reverseFromNetFindsTheSalaryBack() {
        // Month 3's net of 17,400 maps back to exactly 20,000.
        assertEquals(20_000.0, ComprehensiveIncomeCalculator.reverseFromNetSalary(17_400.0, 3, 2_000.0, 0.0), 0.0)
    }

    @Test
    fun reverseOfNonPositiveNetIsZero() {
        // A net of zero gives a gross of zero.
        assertEquals(0.0, ComprehensiveIncomeCalculator.reverseFromNetSalary(0.0, 12, 1_000.0, 0.0), 0.0)
    }
}
