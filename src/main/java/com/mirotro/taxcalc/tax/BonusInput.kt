/*
 * Annual inputs for a bonus calculation; every amount except bonusAmount defaults to zero.
 */
package com.mirotro.taxcalc.tax

data class BonusInput(
    val bonusAmount: Double,
    val otherComprehensiveIncome: Double = 0.0,  // 同年度其他综合所得
    val socialInsuranceAnnual: Double = 0.0,
    val specialDeductionAnnual: Double = 0.0,
    val otherDeductionAnnual: Double = 0.0,
)
