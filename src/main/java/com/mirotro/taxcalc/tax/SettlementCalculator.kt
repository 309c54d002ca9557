/*
 * Computes the annual comprehensive-income settlement. Salary and weighted labour, manuscript and
 * royalty income are added up. The fixed 60,000 and the entered deductions are subtracted, and
 * then a donation capped at 30% of the pre-donation base. The result is taxed on the annual table
 * and compared with the tax already prepaid.
 */
package com.mirotro.taxcalc.tax

import kotlin.math.max

/** 综合所得年度汇算输入（全年金额）；劳务、稿酬、特许权使用费填税前收入。 */
data class SettlementInput(
    val salaryIncome: Double,
    val laborIncome: Double = 0.0,
    val manuscriptIncome: Double = 0.0,
    val royaltyIncome: Double = 0.0,
    val socialInsurance: Double = 0.0,
    val specialDeduction: Double = 0.0,
    val otherDeduction: Double = 0.0,
    val donation: Double = 0.0,
    val prepaidTax: Double = 0.0,
)

/** balance = taxPayable − prepaidTax：大于 0 需补税，小于 0 可退税。 */
data class SettlementResult(
    val incomeTotal: Double,
    val deductionTotal: Double,
    val taxableIncome: Double,
    val bracket: TaxBracket,
    val taxPayable: Double,
    val prepaidTax: Double,
    val balance: Double,
)

/**
 * 综合所得年度汇算：劳务报酬、特许权使用费按收入 × 80%，稿酬按收入 × 80% × 70% 并入；
 * 减除 60,000 元基本费用及专项、专项附加、其他扣除；
 * 公益慈善捐赠在扣除捐赠前应纳税所得额 30% 以内据实扣除。
 */
object SettlementCalculator {

    fun calculate(input: SettlementInput): SettlementResult {
        // Manuscript income counts at 0.8 × 0.7 = 56%, so 10,000 adds 5,600, while labour or
        // royalty income of 10,000 adds 8,000.
        val income = Money.round(
            input.salaryIncome + input.laborIncome * 0.8 + input.manuscriptIncome * 0.8 * 0.7 + input.royaltyIncome * 0.8,
        )
        val deductions = Money.round(60_000.0 + input.socialInsurance + input.specialDeduction + input.otherDeduction)
        val beforeDonation = max(0.0, income - deductions)
        // Example: a pre-donation base of 100,000 caps the donation at 30,000, so a donation of
        // 50,000 leaves 70,000 taxable. A zero base allows no donation at all.
        val donation = input.donation.coerceIn(0.0, beforeDonation * 0.3)
        val taxable = Money.round(max(0.0, beforeDonation - donation))
        val taxPayable = TaxTables.ANNUAL.taxOf(taxable)
        return SettlementResult(
            incomeTotal = income,
            deductionTotal = deductions,
            taxableIncome = taxable,
            bracket = TaxTables.ANNUAL.bracketOf(taxable),
            taxPayable = taxPayable,
            prepaidTax = input.prepaidTax,
            balance = Money.round(taxPayable - input.prepaidTax),
        )
    }
}
