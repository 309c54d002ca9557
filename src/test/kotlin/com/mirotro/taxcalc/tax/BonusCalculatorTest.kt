/*
 * Tests that BonusCalculator taxes a bonus standalone and merged, and recommends the cheaper
 * choice on each side of the point where merging stops paying.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class BonusCalculatorTest {

    /** 36,001 ÷ 12 lands in the 10% monthly bracket: 3,390.10 standalone vs 1,080.10 merged. */
    @Test
    fun mergingWinsJustAboveTheStandaloneThreshold() {
        // Merged tax is 36,001 × 10% − 2,520 = 1,080.10. Standalone tax is 36,001 × 10% − 210 =
        // 3,390.10.
        val r = BonusCalculator.calculate(BonusInput(36_001.0))
        assertEquals(3_390.1, r.standaloneTax, 0.001)
        assertEquals(1_080.1, r.mergedTax, 0.001)
        assertEquals(MergeChoice.MERGED, r.recommended)
    }

    /** Other taxable 240,000 sits at 20%, so merging costs 7,200 against 1,080 standalone. */
    @Test
    fun standaloneWinsWhenOtherIncomeIsHigh() {
        val r = BonusCalculator.calculate(BonusInput(36_000.0, otherComprehensiveIncome = 300_000.0))
        // The other income, less 60,000, puts the bonus in the 20% bracket: 36,000 × 20% = 7,200.
        assertEquals(7_200.0, r.mergedTax, 0.0)
        // The difference is merged minus standalone: 7,200 − 1,080 = 6,120.
        assertEquals(6_120.0, r.mergedMinusStandalone, 0.0)
        assertEquals(MergeChoice.STANDALONE, r.recommended)
    }
}
