package com.mirotro.taxcalc.tax

/**
 * 经营所得计算结果：bracket 为应纳税所得额所在的 [TaxTables.BUSINESS] 档位。
 */
data class BusinessIncomeResult(
    val grossIncome: Double,
    val cost: Double,
    val taxableIncome: Double,
    val bracket: TaxBracket,
    val tax: Double,
    val netIncome: Double,
)
