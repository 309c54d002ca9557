/*
 * Estimates how much housing-fund money can be withdrawn. Rent withdrawals are monthly: the quota
 * is the smallest of the city cap, the entered monthlySalary and the balance. The rent total is
 * twelve quotas, capped by the balance. Purchase and closing withdraw the whole balance at once.
 * Each result carries a Chinese note text describing the rule applied.
 */
package com.mirotro.taxcalc.tax

/** 公积金提取场景（ordinal 即表单存储值，RENT 须在首位）。 */
enum class FundWithdrawalScenario(val displayName: String) {
    RENT("租房提取"),
    PURCHASE("购房提取"),
    CLOSING("离职/退休销户提取"),
}

data class ProvidentFundInput(
    val balance: Double,
    val monthlySalary: Double,
    val scenario: FundWithdrawalScenario,
)

/** withdrawable 为可提取总额；一次性场景给 lumpSum，按月场景给 monthlyQuota。 */
data class ProvidentFundResult(
    val withdrawable: Double,
    val lumpSum: Double,
    val monthlyQuota: Double,
    val note: String,
)

/**
 * 公积金提取估算：租房按月提取，每月不超过城市上限、月缴存额与余额（按一年计总额）；
 * 购房、销户按账户余额一次性提取。
 */
object ProvidentFundCalculator {

    /**
     * 无房租房每月提取上限（元，近似参考值，2024 年前后各地公积金中心口径，多子女等情形另有上浮）。
     */
    private val RENT_CAP_MONTHLY = mapOf(
        "北京" to 2_000.0,
        "上海" to 3_000.0,
        "广州" to 1_800.0,
        "深圳" to 2_000.0,
        "杭州" to 1_800.0,
        "成都" to 1_500.0,
    )
    private const val DEFAULT_RENT_CAP = 1_500.0

    fun calculate(input: ProvidentFundInput, cityName: String): ProvidentFundResult {
        val balance = input.balance.coerceAtLeast(0.0)
        return when (input.scenario) {
            FundWithdrawalScenario.RENT -> {
                // A city missing from the map, including an empty name, falls back to 1,500.
                val cap = RENT_CAP_MONTHLY[cityName] ?: DEFAULT_RENT_CAP
                // Example: Shanghai's cap is 3,000. With a monthlySalary of 2,400 and a balance of
                // 20,000, the quota is 2,400, and withdrawable is min(20,000, 28,800) = 20,000.
                val quota = Money.round(minOf(cap, input.monthlySalary.coerceAtLeast(0.0), balance))
                ProvidentFundResult(
                    withdrawable = Money.round(minOf(balance, quota * 12)),
                    lumpSum = 0.0,
                    monthlyQuota = quota,
                    note = "$cityName 无房租房每月最多提取约 ${Money.format(cap)} 元，不超过月缴存额和账户余额；" +
                        "可按月或按季委托提取，总额按一年估算，实际以当地公积金中心规定为准",
                )
            }
            FundWithdrawalScenario.PURCHASE, FundWithdrawalScenario.CLOSING -> ProvidentFundResult(
                withdrawable = Money.round(balance),
                lumpSum = Money.round(balance),
                monthlyQuota = 0.0,
                note = if (input.scenario == FundWithdrawalScenario.PURCHASE) {
                    "购房提取一次性提取，总额不超过购房款（扣除贷款部分），按账户余额估算"
                } else {
                    "退休、出境定居或离职后符合当地条件（如封存满半年）的，可一次性提取余额并销户"
                },
            )
        }
    }
}
