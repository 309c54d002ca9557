package com.mirotro.taxcalc.tax

/**
 * 职工类别（ordinal 已被持久化，顺序不可调整）。
 *
 * @param originalAge     原法定退休年龄
 * @param targetAge       改革后的目标退休年龄
 * @param delayStepMonths 原退休时间每推后多少个月，延迟 1 个月
 * @param maxDelayMonths  最多延迟月数
 */
enum class WorkerCategory(
    val originalAge: Int,
    val targetAge: Int,
    val delayStepMonths: Int,
    val maxDelayMonths: Int,
) {
    MALE_SIXTY(60, 63, 4, 36),
    FEMALE_FIFTY(50, 55, 2, 60),
    FEMALE_FIFTY_FIVE(55, 58, 4, 36),
}

/** 退休年月（月份 1..12）及原法定退休年月。 */
data class RetirementResult(
    val retireYear: Int,
    val retireMonth: Int,
    val originalRetireYear: Int,
    val originalRetireMonth: Int,
    val delayMonths: Int,
    val category: WorkerCategory,
)

/**
 * 渐进式延迟法定退休年龄（2025 年 1 月 1 日起实施）：
 * 原退休时间在 2025 年 1 月及以后的，自 2025 年 1 月起每 delayStepMonths 个月延迟 1 个月，
 * 延迟月数不超过 maxDelayMonths。
 */
object RetirementAgeCalculator {

    /** 2025 年 1 月，以「年 × 12 + 月 − 1」计。 */
    private const val REFORM_START = 2025 * 12

    fun calculate(birthYear: Int, birthMonth: Int, category: WorkerCategory): RetirementResult {
        val month = birthMonth.coerceIn(1, 12)
        val original = (birthYear + category.originalAge) * 12 + month - 1
        // For example, a man whose original date is 2025-05 is 4 months in: 4 / 4 + 1 = 2.
        val delay = if (original < REFORM_START) {
            0
        } else {
            ((original - REFORM_START) / category.delayStepMonths + 1).coerceAtMost(category.maxDelayMonths)
        }
        val retire = original + delay
        return RetirementResult(
            retireYear = retire / 12,
            retireMonth = retire % 12 + 1,
            originalRetireYear = birthYear + category.originalAge,
            originalRetireMonth = month,
            delayMonths = delay,
            category = category,
        )
    }
}
