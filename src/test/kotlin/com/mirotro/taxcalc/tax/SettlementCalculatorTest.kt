/*
 * Checks SettlementCalculator.calculate: taxable income, tax payable, and the balance against
 * prepaid tax, where a negative balance is a refund.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class SettlementCalculatorTest {

    /** Taxable 96,000 → 9,600 − 2,520 = 7,080; 8,000 prepaid gives 920 back. */
    @Test
    fun overpaidWithholdingIsRefunded() {
        val r = SettlementCalculator.calculate(
            SettlementInput(200_000.0, socialInsurance = 20_000.0, specialDeduction = 24_000.0, prepaidTax = 8_000.0),
        )
        // 96,000 is 200,000 − 20,000 − 24,000 − 60,000, so 60,000 more is deducted besides the
        // given inputs.
        assertEquals(7_080.0, r.taxPayable, 0.0)
        assertEquals(-920.0, r.balance, 0.0)
    }

    /** 120,000 + 50,000 × 80% + 10,000 × 56% = 165,600; taxable 105,600 → 8,040. */
    @Test
    fun laborAndManuscriptAreAddedAtReducedAmounts() {
        val r = SettlementCalculator.calculate(
            SettlementInput(120_000.0, laborIncome = 50_000.0, manuscriptIncome = 10_000.0, prepaidTax = 5_000.0),
        )
        // 8,040 − 5,000 prepaid leaves 3,040 still owed, a positive balance.
        assertEquals(3_040.0, r.balance, 0.0)
    }

    /** Base 100,000: a 50,000 donation is cut to 30,000, a 10,000 one counts fully. */
    @Test
    fun donationIsCappedAtThirtyPercent() {
        // The 30% applies to 160,000 − 60,000 = 100,000, taken before the donation.
        assertEquals(70_000.0, SettlementCalculator.calculate(SettlementInput(160_000.0, donation = 50_000.0)).taxableIncome, 0.0)
        assertEquals(90_000.0, SettlementCalculator.calculate(SettlementInput(160_000.0, donation = 10_000.0)).taxableIncome, 0.0)
    }
}
