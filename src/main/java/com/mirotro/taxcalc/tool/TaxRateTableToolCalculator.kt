/*
 * Renders the three bracket tables from TaxTables as display rows, each preceded by a highlighted
 * heading row, and ignores params. For every table, each bracket's range is built from the
 * previous bracket's upper bound, and its rate and quick deduction are formatted with the
 * ToolRegistry percent and yuan helpers.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.TaxTables
import com.mirotro.taxcalc.tool.ToolRegistry.percent
import com.mirotro.taxcalc.tool.ToolRegistry.yuan

/** 个税速算表入口：汇总三套税率表（综合所得年度/月度/经营所得），不计算。 */
object TaxRateTableToolCalculator : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> = buildList {
        add(ResultRow("综合所得年度税率表", "七级超额累进", RowStyle.HIGHLIGHT))
        // Index 0 has no lower bound, so it reads as "not exceeding" its upper. Later brackets use
        // brackets[i - 1].upper as the lower edge, which relies on the list being ordered
        // ascending.
        TaxTables.ANNUAL.brackets.forEachIndexed { i, b ->
            val range = if (i == 0) {
                "不超过 ${yuan(b.upper)}"
            } else {
                "超过 ${yuan(TaxTables.ANNUAL.brackets[i - 1].upper)} 至 ${yuan(b.upper)}"
            }
            add(ResultRow("${percent(b.rate)} 档", "$range ｜ 速算扣除 ${yuan(b.quickDeduction)}"))
        }

        add(ResultRow("年终奖单独计税", "按奖金 ÷ 12 查月度税率表，对奖金全额计税", RowStyle.HIGHLIGHT))
        TaxTables.MONTHLY.brackets.forEachIndexed { i, b ->
            val range = if (i == 0) {
                "不超过 ${yuan(b.upper)}"
            } else {
                "超过 ${yuan(TaxTables.MONTHLY.brackets[i - 1].upper)} 至 ${yuan(b.upper)}"
            }
            add(ResultRow("${percent(b.rate)} 档", "$range ｜ 速算扣除 ${yuan(b.quickDeduction)}"))
        }

        add(ResultRow("经营所得", "五级 5%~35%，不并入综合所得", RowStyle.HIGHLIGHT))
        TaxTables.BUSINESS.brackets.forEachIndexed { i, b ->
            val range = if (i == 0) {
                "不超过 ${yuan(b.upper)}"
            } else {
                "超过 ${yuan(TaxTables.BUSINESS.brackets[i - 1].upper)} 至 ${yuan(b.upper)}"
            }
            add(ResultRow("${percent(b.rate)} 档", "$range ｜ 速算扣除 ${yuan(b.quickDeduction)}"))
        }

        add(ResultRow("政策有效期", "年终奖单独计税政策延续至 2027-12-31"))
        add(ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION))
    }
}
