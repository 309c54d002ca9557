/*
 * Computes a time deposit's maturity value, using either simple or compound interest. It builds a
 * DepositInput from the params and passes it to DepositCalculator. It then derives an annualized
 * yield from the result and lists everything as display rows.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.DepositCalculator
import com.mirotro.taxcalc.tax.DepositInput

internal object DepositRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        val principal = params["principal"] ?: 0.0
        // The term defaults to 12 months, is truncated to an integer, and is clamped to 1..60.
        val months = (params["deposit_months"] ?: 12.0).toInt().coerceIn(1, 60)
        // Compounding is on only when the flag truncates to exactly 1. Any other value, including
        // a missing key, means simple interest.
        val compound = (params["compound"] ?: 0.0).toInt() == 1
        val annualRate = params["deposit_rate"] ?: 0.0
        val result = DepositCalculator.calculate(
            DepositInput(
                principal = principal,
                annualRatePercent = annualRate,
                months = months,
                compound = compound,
            ),
        )
        // 反算年化收益率，供展示「年化收益率」
        val apr = if (compound) {
            // effectiveRate covers the whole term, so it is annualized by compounding: a rate of
            // 0.10 over 24 months gives 1.1^(12/24) − 1 ≈ 0.0488.
            Math.pow(result.effectiveRate + 1.0, 12.0 / months) - 1.0
        } else {
            // For simple interest, the entered annual percentage is shown directly as a fraction,
            // with negatives clamped to zero: 2.5 becomes 0.025.
            annualRate.coerceAtLeast(0.0) / 100.0
        }
        return listOf(
            ResultRow("到期本息合计", ToolRegistry.yuan(result.totalAmount), RowStyle.HIGHLIGHT),
            ResultRow("利息总额", ToolRegistry.yuan(result.interest), RowStyle.POSITIVE),
            ResultRow("本金", ToolRegistry.yuan(principal)),
            ResultRow("存期", "$months 个月"),
            ResultRow("到期收益率", ToolRegistry.percent(result.effectiveRate)),
            ResultRow("年化收益率", ToolRegistry.percent(apr)),
            ResultRow(
                "提示",
                "国内银行存款通常按单利到期一次性还本付息；各银行挂牌利率随时调整，请以办理时页面显示的利率为准；整存整取最长按 5 年计息，超出部分按上限计算",
                RowStyle.CAPTION,
            ),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION),
        )
    }
}
