/*
 * Computes a fixed monthly car-loan installment from principal, annual rate and term. It then
 * derives total interest and total repayment from that installment and returns them as display
 * rows.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.MortgageCalculator

internal object CarLoanRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        val principal = params["principal"] ?: 0.0
        val annualRate = params["loan_rate"] ?: 0.0
        // The number of monthly installments: loan_months, default 36, truncated and clamped to
        // 1..120.
        val months = (params["loan_months"] ?: 36.0).toInt().coerceIn(1, 120)
        // A negative rate is clamped to zero, and the annual percentage becomes a monthly
        // fraction: for example, 6 gives 6 / 100 / 12 = 0.005.
        val monthlyRate = annualRate.coerceAtLeast(0.0) / 100.0 / 12.0
        val payment = MortgageCalculator.equalPayment(principal, monthlyRate, months)
        // Interest is everything paid beyond principal. For example, a payment of 3,000 over 36
        // months on 100,000 gives 108,000 − 100,000 = 8,000, rounded by Money.round.
        val totalInterest = Money.round(payment * months - principal)
        // The repayment total is rounded interest plus principal, so it always equals the sum of
        // the two rows shown beside it.
        return listOf(
            ResultRow("每月月供", ToolRegistry.yuan(payment), RowStyle.HIGHLIGHT),
            ResultRow("总利息", ToolRegistry.yuan(totalInterest), RowStyle.POSITIVE),
            ResultRow("还款总额", ToolRegistry.yuan(totalInterest + principal)),
            ResultRow("贷款本金", ToolRegistry.yuan(principal)),
            ResultRow("期数", "$months 个月"),
            ResultRow(
                "提示",
                "车贷多为等额本息，实际月供与手续费以银行合同为准；部分车型可用「等额本息 + 尾款」组合方案",
                RowStyle.CAPTION,
            ),
            ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION),
        )
    }
}
