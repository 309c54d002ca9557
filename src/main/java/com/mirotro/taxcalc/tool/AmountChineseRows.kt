/*
 * Converts the income parameter into result rows: the amount in Chinese uppercase characters, the
 * same amount in yuan, and a caption about writing uppercase amounts.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.tax.ChineseAmountConverter

internal object AmountChineseRows : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        // A missing income key falls back to 0.0, so both rows still render.
        val amount = params["income"] ?: 0.0
        return listOf(
            ResultRow("人民币大写", ChineseAmountConverter.convert(amount), RowStyle.HIGHLIGHT),
            ResultRow("金额（小写）", ToolRegistry.yuan(amount)),
            ResultRow(
                "提示",
                "遵循《正确填写票据和结算凭证的基本规定》，大写金额前不加「人民币」以外的多余符号",
                RowStyle.CAPTION,
            ),
        )
    }
}
