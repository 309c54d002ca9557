/*
 * Checks MortgageCalculator on a 1,000,000 loan at 4.9% over 30 years under both repayment
 * methods, then the zero-rate case, a combined commercial and fund loan, and the rate and
 * loan-amount helpers.
 */
package com.mirotro.taxcalc.tax

import com.mirotro.taxcalc.tax.RepaymentMethod.EQUAL_PAYMENT
import com.mirotro.taxcalc.tax.RepaymentMethod.EQUAL_PRINCIPAL
import org.junit.Assert.assertEquals
import org.junit.Test

class MortgageCalculatorTest {

    @Test
    fun equalPaymentKeepsMonthlyFixedAndClearsTheLoan() {
        val r = MortgageCalculator.calculateLoan(1_000_000.0, 4.9, 30, EQUAL_PAYMENT)
        assertEquals(5_307.27, r.monthlyPayment, 0.0)
        assertEquals(0.0, r.schedule.last().remaining, 0.0)
        assertEquals(1_000_000.0, r.totalPayment - r.totalInterest, 0.001)
    }

    @Test
    fun equalPrincipalPaysInterestOnRemaining() {
        val r = MortgageCalculator.calculateLoan(1_000_000.0, 4.9, 30, EQUAL_PRINCIPAL)
        // First month: 1,000,000 / 360 = 2,777.78 principal plus 1,000,000 × 4.9% / 12 = 4,083.33
        // interest.
        assertEquals(6_861.11, r.monthlyPayment, 0.0)
        // 2,777.78 + 997,222.22 × 4.9% / 12
        assertEquals(6_849.77, r.schedule[1].payment, 0.0)
        assertEquals(0.0, r.schedule.last().remaining, 0.0)
        // P × r × (n + 1) / 2
        assertEquals(737_041.67, r.totalInterest, 1.0)
    }

    @Test
    fun zeroRateSplitsPrincipalEvenly() {
        // At 0% the payment is principal over months: 12,000 / 12 = 1,000.
        assertEquals(1_000.0, MortgageCalculator.equalPayment(12_000.0, 0.0, 12), 0.0)
    }

    @Test
    fun combinedLoanIsSumOfCommercialAndFundParts() {
        // The commercial part is 1,000,000 − 400,000 = 600,000, the amount used in the separate
        // calculation below.
        val input = MortgageInput(1_000_000.0, 3.5, 30, fundAmount = 400_000.0, fundRate = 3.1)
        val c = MortgageCalculator.calculateCombined(input, EQUAL_PAYMENT)
        val a = MortgageCalculator.calculateLoan(600_000.0, 3.5, 30, EQUAL_PAYMENT)
        val b = MortgageCalculator.calculateLoan(400_000.0, 3.1, 30, EQUAL_PAYMENT)
        assertEquals(a.monthlyPayment + b.monthlyPayment, c.monthlyPayment, 0.001)
        assertEquals(a.totalInterest + b.totalInterest, c.totalInterest, 0.001)
    }

    @Test
    fun rateAndLoanHelpers() {
        // DISCOUNT 9.0 gives 4.9 × 9 / 10 = 4.41; SPREAD −30 gives 3.95 − 0.30 = 3.65.
        assertEquals(4.41, MortgageCalculator.resolveRate(4.9, RateAlgorithm.DISCOUNT, 9.0), 1e-9)
        assertEquals(3.65, MortgageCalculator.resolveRate(3.95, RateAlgorithm.SPREAD, -30.0), 1e-9)
        // 30,000 × 100 = 3,000,000, less 30%, leaves 2,100,000.
        assertEquals(2_100_000.0, MortgageCalculator.loanFromHousePrice(30_000.0, 100.0, 30.0), 0.0)
    }
}
