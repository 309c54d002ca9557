/*
 * Estimates monthly social insurance and housing fund contributions for a city. calculate clamps
 * the salary to the city's base range and uses that as the base. It applies the profile's five
 * insurance rates, plus a housing rate supplied by the caller, to that base for both the employee
 * and the employer. Each item is rounded before totalling. PROFILES is the built-in city list, and
 * its first entry is also the default city for saved preferences.
 */
package com.mirotro.taxcalc.tax

/** 个人与单位缴费比例（小数）。 */
data class ContributionRate(val personal: Double, val employer: Double)

/** 城市五险一金档案：缴费基数上下限与各险种比例。 */
data class CityProfile(
    val cityName: String,
    val baseLower: Double,
    val baseUpper: Double,
    val pension: ContributionRate,
    val medical: ContributionRate,
    val unemployment: ContributionRate,
    val injury: ContributionRate,
    val maternity: ContributionRate,
    val housingFund: ContributionRate,
)

/** 单个险种的月缴纳额。 */
data class InsuranceItem(val name: String, val personalAmount: Double, val employerAmount: Double)

/**
 * personalTotal and employerTotal are rounded sums of the already rounded items, and total adds
 * those two.
 */
data class SocialInsuranceResult(
    val base: Double,
    val items: List<InsuranceItem>,
    val personalTotal: Double,
    val employerTotal: Double,
    val total: Double,
)

/**
 * 五险一金试算：月薪夹到城市缴费基数上下限之间作为基数，各险种按比例计算；
 * 公积金比例由调用方传入（个人与单位同比例）。
 */
object SocialInsuranceCalculator {

    /**
     * 城市档案：2024 年度（多数城市 2024 年 7 月起执行）公布的社保缴费基数上下限，
     * 比例为企业职工常见档（工伤按低风险行业）。均为近似参考值，各地每年调整，以当地社保部门为准。
     * 生育保险已并入医疗保险的城市，单位生育比例记 0、计入医疗。
     */
    val PROFILES: List<CityProfile> = listOf(
        CityProfile(
            "北京", 6_821.0, 35_283.0,
            pension = ContributionRate(0.08, 0.16),
            medical = ContributionRate(0.02, 0.09),
            unemployment = ContributionRate(0.005, 0.005),
            injury = ContributionRate(0.0, 0.002),
            maternity = ContributionRate(0.0, 0.008),
            housingFund = ContributionRate(0.12, 0.12),
        ),
        CityProfile(
            "上海", 7_310.0, 36_549.0,
            pension = ContributionRate(0.08, 0.16),
            medical = ContributionRate(0.02, 0.09),
            unemployment = ContributionRate(0.005, 0.005),
            injury = ContributionRate(0.0, 0.002),
            maternity = ContributionRate(0.0, 0.01),
            housingFund = ContributionRate(0.07, 0.07),
        ),
        CityProfile(
            "广州", 4_492.0, 27_501.0,
            pension = ContributionRate(0.08, 0.16),
            medical = ContributionRate(0.02, 0.055),
            unemployment = ContributionRate(0.002, 0.0032),
            injury = ContributionRate(0.0, 0.002),
            maternity = ContributionRate(0.0, 0.0085),
            housingFund = ContributionRate(0.12, 0.12),
        ),
        CityProfile(
            "深圳", 4_492.0, 27_501.0,
            pension = ContributionRate(0.08, 0.16),
            medical = ContributionRate(0.02, 0.05),
            unemployment = ContributionRate(0.003, 0.007),
            injury = ContributionRate(0.0, 0.002),
            maternity = ContributionRate(0.0, 0.005),
            housingFund = ContributionRate(0.05, 0.05),
        ),
        CityProfile(
            "杭州", 4_462.0, 24_930.0,
            pension = ContributionRate(0.08, 0.16),
            medical = ContributionRate(0.02, 0.095),
            unemployment = ContributionRate(0.005, 0.005),
            injury = ContributionRate(0.0, 0.002),
            maternity = ContributionRate(0.0, 0.0),
            housingFund = ContributionRate(0.12, 0.12),
        ),
        CityProfile(
            "成都", 4_246.0, 21_228.0,
            pension = ContributionRate(0.08, 0.16),
            medical = ContributionRate(0.02, 0.065),
            unemployment = ContributionRate(0.004, 0.006),
            injury = ContributionRate(0.0, 0.002),
            maternity = ContributionRate(0.0, 0.008),
            housingFund = ContributionRate(0.12, 0.12),
        ),
    )

    /** @param housingRate 公积金缴存比例（小数，如 0.12），个人与单位相同 */
    fun calculate(salary: Double, profile: CityProfile, housingRate: Double): SocialInsuranceResult {
        // Example: a salary of 50,000 in Beijing uses the upper bound 35,283, and a salary of
        // 5,000 uses the lower bound 6,821. So contributions can be computed on more than the
        // actual salary.
        val base = salary.coerceIn(profile.baseLower, profile.baseUpper)
        // Built from housingRate for both sides, so profile.housingFund does not change this
        // result.
        val fund = ContributionRate(housingRate, housingRate)
        // Items come out in this fixed order, with pension first and housing fund last.
        val items = listOf(
            "养老保险" to profile.pension,
            "医疗保险" to profile.medical,
            "失业保险" to profile.unemployment,
            "工伤保险" to profile.injury,
            "生育保险" to profile.maternity,
            "住房公积金" to fund,
        ).map { (name, rate) ->
            InsuranceItem(name, Money.round(base * rate.personal), Money.round(base * rate.employer))
        }
        // Example: a Beijing base of 10,000 with 12% housing gives personal 800 + 200 + 50 + 0 + 0
        // + 1,200 = 2,250. The employer side is 1,600 + 900 + 50 + 20 + 80 + 1,200 = 3,850, for a
        // total of 6,100.
        val personal = Money.round(items.sumOf { it.personalAmount })
        val employer = Money.round(items.sumOf { it.employerAmount })
        return SocialInsuranceResult(
            base = base,
            items = items,
            personalTotal = personal,
            employerTotal = employer,
            total = Money.round(personal + employer),
        )
    }
}
