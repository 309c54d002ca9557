/*
 * Builds month-by-month repayment schedules for equal-payment and equal-principal loans.
 * calculateLoan walks the periods while carrying the remaining principal, rounds each figure to
 * cents, and lets the last period repay whatever is left. calculateCombined runs calculateLoan
 * twice, once for the commercial part and once for the fund part, and adds the two schedules
 * period by period. Two helpers turn a house price into a loan amount and a rate parameter into an
 * annual rate.
 */
package com.mirotro.taxcalc.tax

import kotlin.math.pow

/** 还款方式：等额本息 / 等额本金。 */
enum class RepaymentMethod { EQUAL_PAYMENT, EQUAL_PRINCIPAL }

/** 利率换算方式：按 LPR 打折（几折）/ 加减点（基点）。 */
enum class RateAlgorithm { DISCOUNT, SPREAD }

/**
 * 房贷输入。annualRate、fundRate 为年利率百分数（如 3.5）；
 * 组合贷时 fundAmount 为 loanAmount 中的公积金贷款部分，其余为商业贷款。
 */
data class MortgageInput(
    val loanAmount: Double,
    val annualRate: Double,
    val years: Int,
    val fundAmount: Double = 0.0,
    val fundRate: Double = 0.0,
    val firstPaymentMonth: Int = 1,
) : java.io.Serializable

/** 还款计划中的一期（period 从 1 开始），remaining 为本期还款后的剩余本金。 */
data class ScheduleEntry(
    val period: Int,
    val payment: Double,
    val principal: Double,
    val interest: Double,
    val remaining: Double,
)

/** monthlyPayment 为首月月供。 */
data class MortgageResult(
    val loanAmount: Double,
    val monthlyPayment: Double,
    val totalInterest: Double,
    val totalPayment: Double,
    val schedule: List<ScheduleEntry>,
)

/** 房贷 / 车贷计算：按月还款，每期金额按分取整，末期吸收尾差使剩余本金归零。 */
object MortgageCalculator {

    /** 等额本息月供：P·r·(1+r)^n / ((1+r)^n − 1)；月利率为 0 时 P / n（不取整，使 n 期合计恰为 P）。 */
    fun equalPayment(principal: Double, monthlyRate: Double, n: Int): Double {
        val months = n.coerceAtLeast(1)
        // With a zero rate the annuity formula below would divide 0 by 0, which is why this branch
        // exists.
        if (monthlyRate == 0.0) return principal / months
        val f = (1 + monthlyRate).pow(months)
        return Money.round(principal * monthlyRate * f / (f - 1))
    }

    /** 贷款额 = 单价（元/㎡）× 面积 × (1 − 首付比例%)，不低于 0。 */
    fun loanFromHousePrice(unitPrice: Double, area: Double, downPaymentPercent: Double): Double =
        Money.round((unitPrice * area * (1 - downPaymentPercent / 100.0)).coerceAtLeast(0.0))

    /**
     * DISCOUNT：param 为折数，9 即 base × 0.9；SPREAD：param 为基点，−30 即 base − 0.30。
     * 结果为年利率百分数，不低于 0。
     */
    fun resolveRate(base: Double, algo: RateAlgorithm, param: Double): Double = when (algo) {
        // Example: a base of 3.5 with DISCOUNT 9 gives 3.15, and with SPREAD −30 gives 3.2.
        RateAlgorithm.DISCOUNT -> base * param / 10.0
        RateAlgorithm.SPREAD -> base + param / 100.0
    }.coerceAtLeast(0.0)

    fun calculateLoan(amount: Double, annualRatePercent: Double, years: Int, method: RepaymentMethod): MortgageResult {
        val principal = Money.round(amount.coerceAtLeast(0.0))
        // Zero or negative years still give one period, so the schedule is never empty and
        // result() can read its first entry.
        val n = (years * 12).coerceAtLeast(1)
        // Converts the annual percentage to a monthly fraction; for example, 4.2% becomes 0.0035.
        val r = annualRatePercent.coerceAtLeast(0.0) / 100.0 / 12.0
        val fixedPayment = equalPayment(principal, r, n)
        val fixedPrincipal = Money.round(principal / n)
        var remaining = principal
        val schedule = (1..n).map { period ->
            val interest = Money.round(remaining * r)
            val part = when {
                // The last period takes all the remaining principal. This absorbs the drift from
                // rounding the fixed amounts, so remaining ends at exactly 0.
                period == n -> remaining
                // The clamp keeps each period's principal between 0 and the balance still owed.
                method == RepaymentMethod.EQUAL_PAYMENT -> Money.round(fixedPayment - interest).coerceIn(0.0, remaining)
                else -> fixedPrincipal.coerceAtMost(remaining)
            }
            remaining = Money.round(remaining - part)
            ScheduleEntry(period, Money.round(part + interest), part, interest, remaining)
        }
        return result(principal, schedule)
    }

    /** 组合贷：商业部分按 annualRate、公积金部分按 fundRate 分别计算，逐期与合计相加。 */
    fun calculateCombined(input: MortgageInput, method: RepaymentMethod): MortgageResult {
        // The fund part is clamped to the range 0 to loanAmount, so the commercial part passed
        // below is never negative.
        val fundPart = input.fundAmount.coerceIn(0.0, input.loanAmount.coerceAtLeast(0.0))
        val commercial = calculateLoan(input.loanAmount - fundPart, input.annualRate, input.years, method)
        val fund = calculateLoan(fundPart, input.fundRate, input.years, method)
        // Both sub-loans use the same years, so their schedules have equal length and zip pairs
        // every period.
        val schedule = commercial.schedule.zip(fund.schedule) { a, b ->
            ScheduleEntry(
                period = a.period,
                payment = Money.round(a.payment + b.payment),
                principal = Money.round(a.principal + b.principal),
                interest = Money.round(a.interest + b.interest),
                remaining = Money.round(a.remaining + b.remaining),
            )
        }
        return result(Money.round(commercial.loanAmount + fund.loanAmount), schedule)
    }

    /**
     * Takes the first period's payment as monthlyPayment; with EQUAL_PRINCIPAL the later payments
     * fall below it as interest shrinks.
     */
    private fun result(loanAmount: Double, schedule: List<ScheduleEntry>) = MortgageResult(
        loanAmount = loanAmount,
        monthlyPayment = schedule.first().payment,
        totalInterest = Money.round(schedule.sumOf { it.interest }),
        totalPayment = Money.round(schedule.sumOf { it.payment }),
        schedule = schedule,
    )
}
