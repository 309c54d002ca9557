/*
 * Checks SocialInsuranceCalculator.calculate on a city with a 5,000 to 30,000 base range:
 * clamping, per-item personal amounts, and totals.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class SocialInsuranceCalculatorTest {

    /**
     * Each ContributionRate is (personal, employer), as the totals below bear out: at base 10,000,
     * 0.08 gives 800 personal and 0.16 gives 1,600 employer.
     */
    private val city = CityProfile(
        "测试", 5_000.0, 30_000.0,
        pension = ContributionRate(0.08, 0.16),
        medical = ContributionRate(0.02, 0.09),
        unemployment = ContributionRate(0.005, 0.005),
        injury = ContributionRate(0.0, 0.002),
        maternity = ContributionRate(0.0, 0.008),
        housingFund = ContributionRate(0.12, 0.12),
    )

    @Test
    fun baseIsClampedToCityLimits() {
        assertEquals(5_000.0, SocialInsuranceCalculator.calculate(3_000.0, city, 0.12).base, 0.0)
        assertEquals(30_000.0, SocialInsuranceCalculator.calculate(50_000.0, city, 0.12).base, 0.0)
    }

    /** The fund uses the given 10%, not the profile's 12%. */
    @Test
    fun itemsAndTotalsUseTheGivenFundRate() {
        val r = SocialInsuranceCalculator.calculate(10_000.0, city, 0.10)
        assertEquals(listOf(800.0, 200.0, 50.0, 0.0, 0.0, 1_000.0), r.items.map { it.personalAmount })
        assertEquals(2_050.0, r.personalTotal, 0.0)
        // 1,600 + 900 + 50 + 20 + 80 + 1,000: the employer's fund share also uses the given 10%.
        assertEquals(3_650.0, r.employerTotal, 0.0)
        assertEquals(5_700.0, r.total, 0.0)
    }
}
