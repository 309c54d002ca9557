/*
 * Holds standalone and merged tax and net figures, their difference, the standalone bracket and a
 * choice.
 */
package com.mirotro.taxcalc.tax

data class BonusResult(
    val standaloneTax: Double,
    val standaloneNet: Double,
    val mergedTax: Double,
    val mergedNet: Double,
    val mergedMinusStandalone: Double,
    val standaloneBracket: TaxBracket,
    val recommended: MergeChoice,
)
