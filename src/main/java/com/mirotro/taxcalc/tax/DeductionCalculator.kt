/*
 * Totals the special additional deductions from a DeductionInput. calculate maps each field to a
 * monthly amount, and for some fields an annual-only amount. It wraps each as a rounded
 * DeductionItem in DeductionKind order, then sums the monthly and annual figures. Housing loan
 * interest and rent cannot both count, so only the larger one survives.
 */
package com.mirotro.taxcalc.tax

/**
 * 专项附加扣除的填报项（2023 年起标准）。所有字段有默认值，便于 Gson 反序列化旧数据。
 */
data class DeductionInput(
    /** 子女教育：子女人数，每个子女每月 2,000 元。 */
    val childCount: Int = 0,
    /** 继续教育：0 无；1 学历（学位）继续教育，每月 400 元；2 职业资格证书，取得当年 3,600 元（仅按年）。 */
    val continuingEducation: Int = 0,
    /** 赡养老人：0 无；1 独生子女，每月 3,000 元；2 非独生子女，按 [elderlyShareMonthly] 分摊，每月最多 1,500 元。 */
    val elderly: Int = 0,
    /** 非独生子女每月分摊额。 */
    val elderlyShareMonthly: Double = 0.0,
    /** 3 岁以下婴幼儿照护：婴幼儿人数，每个每月 2,000 元。 */
    val infantCount: Int = 0,
    /** 住房贷款利息：首套住房贷款，每月 1,000 元；与住房租金不能同时享受。 */
    val housingLoan: Boolean = false,
    /**
     * 住房租金：0 无；1 直辖市、省会（首府）城市、计划单列市等，每月 1,500 元；
     * 2 市辖区户籍人口超过 100 万的城市，每月 1,100 元；3 其他城市，每月 800 元。
     */
    val rentTier: Int = 0,
    /** 大病医疗：全年医保目录内自付金额，超过 15,000 元的部分按年扣除，最多 80,000 元（仅按年）。 */
    val medicalExpense: Double = 0.0,
)

/** 扣除项类别（items 按此顺序输出）。 */
enum class DeductionKind { CHILD, CONTINUING, ELDERLY, INFANT, LOAN, RENT, MEDICAL }

/** monthly 为按月扣除额；annual = monthly × 12 + 仅按年扣除的部分。 */
data class DeductionItem(val kind: DeductionKind, val monthly: Double, val annual: Double)

data class DeductionResult(
    val items: List<DeductionItem>,
    val monthlyTotal: Double,
    val annualTotal: Double,
)

/** 个人所得税专项附加扣除汇总。 */
object DeductionCalculator {

    private const val PER_CHILD = 2_000.0
    private const val LOAN = 1_000.0

    fun calculate(input: DeductionInput): DeductionResult {
        // Any tier other than 1 to 3, including a negative value, gives no rent deduction.
        val rent = when (input.rentTier) {
            1 -> 1_500.0
            2 -> 1_100.0
            3 -> 800.0
            else -> 0.0
        }
        // Example: a loan of 1,000 with rent tier 2 (1,100) keeps only the rent, while tier 3
        // (800) keeps only the loan. When neither is set, both items stay at 0.
        val loan = if (input.housingLoan) LOAN else 0.0
        val items = listOf(
            item(DeductionKind.CHILD, input.childCount.coerceAtLeast(0) * PER_CHILD),
            item(
                DeductionKind.CONTINUING,
                if (input.continuingEducation == 1) 400.0 else 0.0,
                if (input.continuingEducation == 2) 3_600.0 else 0.0,
            ),
            item(
                DeductionKind.ELDERLY,
                when (input.elderly) {
                    1 -> 3_000.0
                    // The shared amount is clamped, so a negative entry counts as 0 and 2,000
                    // counts as 1,500.
                    2 -> input.elderlyShareMonthly.coerceIn(0.0, 1_500.0)
                    else -> 0.0
                },
            ),
            item(DeductionKind.INFANT, input.infantCount.coerceAtLeast(0) * PER_CHILD),
            // 房贷利息与租金二选一：都填时只保留较大的一项
            item(DeductionKind.LOAN, if (loan >= rent) loan else 0.0),
            item(DeductionKind.RENT, if (rent > loan) rent else 0.0),
            item(DeductionKind.MEDICAL, 0.0, (input.medicalExpense - 15_000.0).coerceIn(0.0, 80_000.0)),
        )
        return DeductionResult(
            items = items,
            monthlyTotal = Money.round(items.sumOf { it.monthly }),
            annualTotal = Money.round(items.sumOf { it.annual }),
        )
    }

    /**
     * Example: a medical expense of 20,000 gives monthly 0 and annual 5,000. Continuing education
     * type 2 gives monthly 0 and annual 3,600. Type 1 gives monthly 400 and annual 4,800.
     */
    private fun item(kind: DeductionKind, monthly: Double, annualOnly: Double = 0.0) =
        DeductionItem(kind, Money.round(monthly), Money.round(monthly * 12 + annualOnly))
}
