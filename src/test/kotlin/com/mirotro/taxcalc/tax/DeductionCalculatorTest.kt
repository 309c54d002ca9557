/*
 * Checks DeductionCalculator.calculate on fixed inputs, reading one item by kind or the result's
 * totals.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class DeductionCalculatorTest {

    /**
     * single throws when the kind is missing or repeated, so a duplicate item also fails the test.
     */
    private fun item(input: DeductionInput, kind: DeductionKind) =
        DeductionCalculator.calculate(input).items.single { it.kind == kind }

    @Test
    fun medicalCountsYearlyAbove15000UpTo80000() {
        // Only cost above 15,000 counts, capped at 80,000.
        fun annual(cost: Double) = item(DeductionInput(medicalExpense = cost), DeductionKind.MEDICAL).annual
        assertEquals(0.0, annual(15_000.0), 0.0)
        assertEquals(80_000.0, annual(95_000.0), 0.0)
        assertEquals(80_000.0, annual(96_000.0), 0.0)
    }

    @Test
    fun elderlyShareIsCappedAt1500() {
        assertEquals(1_500.0, item(DeductionInput(elderly = 2, elderlyShareMonthly = 2_000.0), DeductionKind.ELDERLY).monthly, 0.0)
    }

    @Test
    fun loanAndRentKeepOnlyTheLarger() {
        val bigCity = DeductionInput(housingLoan = true, rentTier = 1)
        // Tier-1 rent (1,500) beats the 1,000 loan, so the loan is zeroed; at tier 3 the loan is
        // kept and rent is zeroed.
        assertEquals(0.0, item(bigCity, DeductionKind.LOAN).monthly, 0.0)
        assertEquals(1_500.0, item(bigCity, DeductionKind.RENT).monthly, 0.0)
        val smallCity = DeductionInput(housingLoan = true, rentTier = 3)
        assertEquals(1_000.0, item(smallCity, DeductionKind.LOAN).monthly, 0.0)
        assertEquals(0.0, item(smallCity, DeductionKind.RENT).monthly, 0.0)
    }

    @Test
    fun totalsAddAnnualOnlyCertificateAndIgnoreNegativeCounts() {
        val r = DeductionCalculator.calculate(DeductionInput(childCount = 2, continuingEducation = 2, infantCount = -1))
        // One item per kind, in declaration order.
        assertEquals(DeductionKind.values().toList(), r.items.map { it.kind })
        assertEquals(4_000.0, r.monthlyTotal, 0.0)
        // 51,600 is 3,600 above 12 × 4,000: the annual-only certificate, which adds nothing to the
        // monthly total.
        assertEquals(51_600.0, r.annualTotal, 0.0)
    }
}
