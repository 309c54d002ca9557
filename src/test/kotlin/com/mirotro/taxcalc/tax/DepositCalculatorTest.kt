/*
 * Checks DepositCalculator.calculate with simple and with monthly-compound interest on 100,000 at
 * 2.6% for 12 months.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class DepositCalculatorTest {

    @Test
    fun simpleInterestIsProportionalToTerm() {
        // 100,000 × 2.6% × 12 / 12 = 2,600, and the effective rate matches 2,600 / 100,000.
        val r = DepositCalculator.calculate(DepositInput(100_000.0, 2.6, 12, compound = false))
        assertEquals(2_600.0, r.interest, 0.0)
        assertEquals(0.026, r.effectiveRate, 1e-12)
    }

    /** 100,000 × (1 + 2.6% / 12)^12 = 102,631.21 */
    @Test
    fun monthlyCompoundingEarnsInterestOnInterest() {
        val r = DepositCalculator.calculate(DepositInput(100_000.0, 2.6, 12, compound = true))
        assertEquals(102_631.21, r.totalAmount, 0.0)
        assertEquals(2_631.21, r.interest, 0.0)
    }
}
