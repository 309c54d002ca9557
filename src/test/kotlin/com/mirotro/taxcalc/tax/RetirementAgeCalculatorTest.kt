/*
 * Checks RetirementAgeCalculator.calculate: the base retirement date plus a delay that grows with
 * birth month and is capped.
 */
package com.mirotro.taxcalc.tax

import com.mirotro.taxcalc.tax.WorkerCategory.FEMALE_FIFTY
import com.mirotro.taxcalc.tax.WorkerCategory.FEMALE_FIFTY_FIVE
import com.mirotro.taxcalc.tax.WorkerCategory.MALE_SIXTY
import org.junit.Assert.assertEquals
import org.junit.Test

class RetirementAgeCalculatorTest {

    /** "year-month +delay" of the new retirement date. */
    private fun retire(year: Int, month: Int, c: WorkerCategory) =
        RetirementAgeCalculator.calculate(year, month, c).let { "${it.retireYear}-${it.retireMonth} +${it.delayMonths}" }

    @Test
    fun maleDelayStartsIn2025AndGrowsEveryFourMonths() {
        // Men born from 1965-01 on get +1 month, plus one more per 4 birth months: 1965-05 is 4
        // months later, so +2.
        assertEquals("2024-12 +0", retire(1964, 12, MALE_SIXTY))
        assertEquals("2025-2 +1", retire(1965, 1, MALE_SIXTY))
        assertEquals("2025-5 +1", retire(1965, 4, MALE_SIXTY))
        assertEquals("2025-7 +2", retire(1965, 5, MALE_SIXTY))
    }

    @Test
    fun delayIsCappedAtTargetAge() {
        // 1976-08 is 139 months after 1965-01, so 139 / 4 + 1 = 35; 1976-09 gives 140 / 4 + 1 =
        // 36; FEMALE_FIFTY stops at 60.
        assertEquals("2039-7 +35", retire(1976, 8, MALE_SIXTY))
        assertEquals("2039-9 +36", retire(1976, 9, MALE_SIXTY))
        assertEquals("2039-12 +60", retire(1984, 12, FEMALE_FIFTY))
    }

    @Test
    fun femaleCategoriesUseTheirOwnStep() {
        // FEMALE_FIFTY steps every 2 birth months (1975-03: 2 / 2 + 1 = 2); FEMALE_FIFTY_FIVE
        // steps every 4 from 1970-01.
        assertEquals("2025-2 +1", retire(1975, 1, FEMALE_FIFTY))
        assertEquals("2025-5 +2", retire(1975, 3, FEMALE_FIFTY))
        assertEquals("2025-7 +2", retire(1970, 5, FEMALE_FIFTY_FIVE))
    }
}
