/*
 * Checks Money rounding and formatting, and the ANNUAL, MONTHLY and BUSINESS tables for boundary
 * placement, negatives and continuity.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class TaxTablesTest {

    @Test
    fun moneyRoundsHalfUpAndFormatsWithGrouping() {
        // 2.675 is stored as a double just below 2.675, so plain scaled rounding would give 2.67.
        assertEquals(2.68, Money.round(2.675), 0.0)
        assertEquals("1,234.50", Money.format(1234.5))
    }

    @Test
    fun annualBoundaryBelongsToLowerBracket() {
        assertEquals(0.03, TaxTables.ANNUAL.bracketOf(36_000.0).rate, 0.0)
        assertEquals(1_080.0, TaxTables.ANNUAL.taxOf(36_000.0), 0.0)
        assertEquals(0.10, TaxTables.ANNUAL.bracketOf(36_001.0).rate, 0.0)
        // 36,001 × 10% − 2,520 = 1,080.1, only 0.1 above the lower bracket's 1,080.
        assertEquals(1_080.1, TaxTables.ANNUAL.taxOf(36_001.0), 0.001)
    }

    @Test
    fun negativeIncomeHasNoTax() {
        assertEquals(0.0, TaxTables.ANNUAL.taxOf(-100.0), 0.0)
    }

    /** Tax is continuous at every edge, so a mistyped quick deduction fails here. */
    @Test
    fun quickDeductionsAreContinuousAtEveryUpper() {
        for (table in listOf(TaxTables.ANNUAL, TaxTables.MONTHLY, TaxTables.BUSINESS)) {
            table.brackets.zipWithNext { a, b ->
                assertEquals(a.upper * a.rate - a.quickDeduction, a.upper * b.rate - b.quickDeduction, 1e-6)
            }
        }
    }
}
