package com.mirotro.taxcalc.tax

import kotlin.math.max

/**
 * 工资薪金累计预扣预缴的输入（均为月额）。
 *
 * @param monthsPaid 本年已发放月数（含本月），不足 1 按 1 计
 */
data class SalaryInput(
    val monthlySalary: Double,
    val monthsPaid: Int,
    val socialInsurance: Double,
    val specialDeductionMonthly: Double,
)

/**
 * 累计预扣法结果：bracket 为累计应纳税所得额所在的 [TaxTables.ANNUAL] 档位，
 * effectiveRate 为累计税额 ÷ 累计税前收入。
 */
data class SalaryResult(
    val taxThisMonth: Double,
    val taxCumulative: Double,
    val taxableCumulative: Double,
    val netIncome: Double,
    val bracket: TaxBracket,
    val effectiveRate: Double,
)

/**
 * 综合所得（工资薪金）按累计预扣法计算：每月减除费用 5,000 元，
 * 本月预扣 = 累计应纳税额 − 上月累计应纳税额。
 */
object ComprehensiveIncomeCalculator {

    private const val BASIC_DEDUCTION_MONTHLY = 5_000.0

    fun cumulativeWithholding(input: SalaryInput): SalaryResult {
        val n = input.monthsPaid.coerceAtLeast(1)
        val taxableN = taxableAfter(input, n)
        val taxCumulative = TaxTables.ANNUAL.taxOf(taxableN)
        val taxThisMonth = Money.round(taxCumulative - TaxTables.ANNUAL.taxOf(taxableAfter(input, n - 1)))
        val salary = input.monthlySalary
        return SalaryResult(
            taxThisMonth = taxThisMonth,
            taxCumulative = taxCumulative,
            taxableCumulative = taxableN,
            netIncome = Money.round(salary - input.socialInsurance - taxThisMonth),
            bracket = TaxTables.ANNUAL.bracketOf(taxableN),
            effectiveRate = if (salary <= 0.0) 0.0 else taxCumulative / (salary * n),
        )
    }

    /**
     * 由税后月薪反推税前月薪（二分法），结果按分取整；net ≤ 0 时返回 0。
     * Net pay grows with salary, so the search keeps the lowest salary whose net reaches [net].
     */
    fun reverseFromNetSalary(net: Double, months: Int, social: Double, special: Double): Double {
        if (net <= 0.0) return 0.0
        fun netOf(salary: Double) =
            cumulativeWithholding(SalaryInput(salary, months, social, special)).netIncome
        var lo = 0.0
        var hi = net * 2 + social + special + 10_000.0
        // Widen until the bound is high enough; the cap only stops absurd inputs from looping.
        while (netOf(hi) < net && hi < 1e12) {
            lo = hi
            hi *= 2
        }
        repeat(100) {
            val mid = (lo + hi) / 2
            if (netOf(mid) < net) lo = mid else hi = mid
        }
        return Money.round(hi)
    }

    private fun taxableAfter(input: SalaryInput, months: Int): Double = Money.round(
        max(
            0.0,
            months * (input.monthlySalary - BASIC_DEDUCTION_MONTHLY - input.socialInsurance - input.specialDeductionMonthly),
        ),
    )
}
