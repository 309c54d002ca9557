/*
 * Computes per-payment withholding tax on labor, manuscript and royalty income, plus the amount
 * later counted in the annual settlement. calculate clamps income at zero and deducts 800 up to
 * 4,000 or 20% above it. Manuscript income is then cut to 70%. Labor income takes its row from
 * LABOR_TABLE and the other two types use FLAT, and the quick deduction is subtracted.
 */
package com.mirotro.taxcalc.tax

/** 按次预扣预缴的三类综合所得。 */
enum class WithholdingIncomeType { LABOR, MANUSCRIPT, ROYALTY }

/**
 * 单次预扣结果：taxableIncome 为预扣计税的收入额，
 * annualIncluded 为次年汇算时计入综合所得的收入额。
 */
data class WithholdingIncomeResult(
    val tax: Double,
    val netIncome: Double,
    val expenseDeducted: Double,
    val taxableIncome: Double,
    val bracket: TaxBracket,
    val annualIncluded: Double,
)

/**
 * 劳务报酬、稿酬、特许权使用费按次预扣预缴：
 * 每次收入不超过 4,000 元减除费用 800 元，超过的减除 20%；稿酬收入额再减按 70%。
 * 劳务报酬适用 20%~40% 预扣率表，稿酬与特许权使用费适用 20% 比例预扣率。
 */
object WithholdingIncomeCalculator {

    /** 劳务报酬所得预扣率表（按次收入额）。 */
    private val LABOR_TABLE = TaxTable(
        listOf(
            TaxBracket(20_000.0, 0.20, 0.0),
            TaxBracket(50_000.0, 0.30, 2_000.0),
            TaxBracket(Double.POSITIVE_INFINITY, 0.40, 7_000.0),
        ),
    )
    private val FLAT = TaxBracket(Double.POSITIVE_INFINITY, 0.20, 0.0)

    fun calculate(type: WithholdingIncomeType, income: Double): WithholdingIncomeResult {
        val x = income.coerceAtLeast(0.0)
        // Example: 5,000 of manuscript income deducts 1,000 and leaves 4,000, which becomes 2,800
        // taxable at 20%; tax is 560 and annualIncluded is 5,000 × 0.8 × 0.7 = 2,800.
        val expense = if (x <= 4_000.0) 800.0 else Money.round(x * 0.2)
        // Income below 800 would go negative here, and the clamp keeps taxable and tax at zero.
        val remainder = (x - expense).coerceAtLeast(0.0)
        val manuscript = type == WithholdingIncomeType.MANUSCRIPT
        val taxable = Money.round(if (manuscript) remainder * 0.7 else remainder)
        val bracket = if (type == WithholdingIncomeType.LABOR) LABOR_TABLE.bracketOf(taxable) else FLAT
        val tax = Money.round((taxable * bracket.rate - bracket.quickDeduction).coerceAtLeast(0.0))
        return WithholdingIncomeResult(
            tax = tax,
            netIncome = Money.round(x - tax),
            expenseDeducted = expense,
            taxableIncome = taxable,
            bracket = bracket,
            // 汇算口径：收入 × 80%，稿酬再 × 70%
            annualIncluded = Money.round(if (manuscript) x * 0.8 * 0.7 else x * 0.8),
        )
    }
}
