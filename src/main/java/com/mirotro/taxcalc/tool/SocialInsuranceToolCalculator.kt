/*
 * Converts the raw parameter map into a contribution breakdown. It resolves a city profile and a
 * housing-fund rate, passes them with the salary to SocialInsuranceCalculator.calculate, and
 * formats the result as totals, base limits, one row per item and caption notes.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.SocialInsuranceCalculator
import com.mirotro.taxcalc.tool.ToolRegistry.yuan

/** 五险一金计算器入口：按所选城市档位试算个人/单位各项缴纳额。 */
object SocialInsuranceToolCalculator : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        // The city value is truncated to an index. A missing key gives 0, and an index past the
        // end falls back to the first profile instead of throwing.
        val profile = SocialInsuranceCalculator.PROFILES.getOrElse(
            (params["city"] ?: 0.0).toInt(),
        ) { SocialInsuranceCalculator.PROFILES.first() }
        val monthly = params["salary"] ?: 0.0
        // fund_rate is a percentage, so 12 becomes 0.12. Without it, the profile's personal rate
        // is scaled up and back down unchanged.
        val housingRate = (params["fund_rate"] ?: profile.housingFund.personal * 100) / 100
        val r = SocialInsuranceCalculator.calculate(monthly, profile, housingRate)
        return buildList {
            add(ResultRow("个人每月缴纳合计", yuan(r.personalTotal), RowStyle.HIGHLIGHT))
            add(ResultRow("单位每月缴纳合计", yuan(r.employerTotal)))
            add(ResultRow("单位和个人合计", yuan(r.total), RowStyle.POSITIVE))
            add(ResultRow("缴费基数", yuan(r.base)))
            add(ResultRow("基数下限", yuan(profile.baseLower)))
            add(ResultRow("基数上限", yuan(profile.baseUpper)))
            r.items.forEach { item ->
                add(
                    ResultRow(
                        item.name,
                        "个人 ${yuan(item.personalAmount)} / 单位 ${yuan(item.employerAmount)}",
                    ),
                )
            }
            // Added only when calculate returned a base above the entered salary, for example a
            // salary of 3000 with a base of 4000.
            if (r.base > monthly) {
                add(
                    ResultRow(
                        "提示",
                        "工资低于当地缴费基数下限，已按下限 ${yuan(profile.baseLower)} 计算",
                        RowStyle.CAPTION,
                    ),
                )
            }
            add(
                ResultRow(
                    "提示",
                    "各城市比例与上下限每年调整且分区差异，本页为参考值，请以当地社保部门口径为准",
                    RowStyle.CAPTION,
                ),
            )
            add(ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION))
        }
    }
}
