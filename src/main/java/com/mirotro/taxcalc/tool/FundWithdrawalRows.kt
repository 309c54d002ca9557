/*
 * Estimates how much housing provident fund can be withdrawn, based on the account balance,
 * monthly salary, withdrawal scenario and city. Params hold the scenario and city as numeric
 * indexes. Each index is resolved to an enum value or a city profile, with fallbacks. The inputs
 * and the city name go to ProvidentFundCalculator, and its result drives which payout row appears.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.FundWithdrawalScenario
import com.mirotro.taxcalc.tax.ProvidentFundCalculator
import com.mirotro.taxcalc.tax.ProvidentFundInput
import com.mirotro.taxcalc.tax.SocialInsuranceCalculator

internal object FundWithdrawalRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        // The scenario index is truncated. A negative or out-of-range index makes getOrNull return
        // null, which falls back to RENT.
        val scenario = FundWithdrawalScenario.values()
            .getOrNull((params["fund_scenario"] ?: 0.0).toInt())
            ?: FundWithdrawalScenario.RENT
        // The city index works the same way. Its fallback is the first profile, so PROFILES must
        // not be empty or first() throws.
        val cityName = SocialInsuranceCalculator.PROFILES
            .getOrNull((params["city"] ?: 0.0).toInt())
            ?.cityName
            ?: SocialInsuranceCalculator.PROFILES.first().cityName
        val balance = params["fund_balance"] ?: 0.0
        val monthly = params["fund_monthly"] ?: 0.0
        // The city is passed by name, separately from ProvidentFundInput.
        val result = ProvidentFundCalculator.calculate(
            ProvidentFundInput(
                balance = balance,
                monthlySalary = monthly,
                scenario = scenario,
            ),
            cityName,
        )
        return buildList {
            add(ResultRow("可提取总额", ToolRegistry.yuan(result.withdrawable), RowStyle.HIGHLIGHT))
            // Exactly one payout row is shown: the lump sum when it is positive, otherwise the
            // monthly quota.
            if (result.lumpSum > 0) {
                add(ResultRow("一次性可提取", ToolRegistry.yuan(result.lumpSum), RowStyle.POSITIVE))
            } else {
                add(ResultRow("每月提取额度", ToolRegistry.yuan(result.monthlyQuota), RowStyle.POSITIVE))
            }
            add(ResultRow("账户余额", ToolRegistry.yuan(balance)))
            add(ResultRow("提取场景", scenario.displayName))
            add(ResultRow("所在城市", cityName))
            // The caption text comes from the calculator, so it can vary by scenario and city.
            add(ResultRow("提示", result.note, RowStyle.CAPTION))
            add(ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION))
        }
    }
}
