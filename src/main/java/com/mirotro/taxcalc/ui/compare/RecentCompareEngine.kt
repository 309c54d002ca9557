/*
 * Compares two saved salary snapshots by running the cumulative withholding calculation again on
 * each one, then laying the results out as rows of A value, B value and the signed change from A
 * to B. buildRows mixes figures stored in the snapshot (gross, social, special, months, tax, net)
 * with figures only the recalculation gives (cumulative taxable income, bracket rate, quick
 * deduction, effective rate). topFactor ranks the input differences on their own to name the
 * largest one. Private helpers turn money into "¥" strings and fractions into percentages or
 * percentage-point changes.
 */
package com.mirotro.taxcalc.ui.compare

import com.mirotro.taxcalc.tax.ComprehensiveIncomeCalculator
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SalaryInput
import com.mirotro.taxcalc.tax.SalaryResult
import kotlin.math.abs

/**
 * 记录对比引擎：同口径重算两条快照并输出差异行，同时给出"主要差异来自哪一项"的文案依据。
 *
 * UI 层只调用 [buildRows] / [topFactor]。
 */
object RecentCompareEngine {

    fun buildRows(a: RecentCompareSnapshot, b: RecentCompareSnapshot): List<RecentCompareRow> {
        // Each snapshot is recalculated so that the bracket and cumulative rows come from one
        // calculator. The tax and net rows still show the stored values, which may not match the
        // recalculated ones.
        val ra = recompute(a)
        val rb = recompute(b)

        // The row order is fixed. The two time rows and the two ratio rows leave one or more cells
        // empty, and the last row repeats the net figures as the summary line.
        return listOf(
            row("记录 A 时间", a.label, "", ""),
            row("记录 B 时间", b.label, "", ""),
            row("税前月薪", a.gross.money(), b.gross.money(), delta(a.gross, b.gross)),
            row("五险一金", a.social.money(), b.social.money(), delta(a.social, b.social)),
            row("专项附加扣除", a.special.money(), b.special.money(), delta(a.special, b.special)),
            row("已缴月份", a.months.toString(), b.months.toString(), delta(a.months.toDouble(), b.months.toDouble())),
            row("本月预扣个税", a.tax.money(), b.tax.money(), delta(a.tax, b.tax), emphasize = true),
            row("税后实发", a.net.money(), b.net.money(), delta(a.net, b.net), emphasize = true),
            row("累计应纳税所得额", ra.taxableCumulative.money(), rb.taxableCumulative.money(), delta(ra.taxableCumulative, rb.taxableCumulative)),
            row("适用税率", ra.bracket.rate.percent(), rb.bracket.rate.percent(), delta(ra.bracket.rate, rb.bracket.rate, isPercent = true)),
            row("速算扣除数", ra.bracket.quickDeduction.money(), rb.bracket.quickDeduction.money(), delta(ra.bracket.quickDeduction, rb.bracket.quickDeduction)),
            row("有效税率", ra.effectiveRate.percent(), rb.effectiveRate.percent(), delta(ra.effectiveRate, rb.effectiveRate, isPercent = true)),
            row("五险一金占税前", safeRatio(a.social, a.gross).percent(), safeRatio(b.social, b.gross).percent(), ""),
            row("个税占税前", safeRatio(a.tax, a.gross).percent(), safeRatio(b.tax, b.gross).percent(), ""),
            row("实发变化结论", a.net.money(), b.net.money(), delta(a.net, b.net), emphasize = true),
        )
    }

    /**
     * 找"主要差异来自哪一项"。规则：谁的变化绝对值最大，谁就是主因。
     */
    fun topFactor(a: RecentCompareSnapshot, b: RecentCompareSnapshot): String {
        // With the 500 weight, a gross gap of 300 and a months gap of 1 give 300 against 500, so
        // the result is "月份".
        val candidates = listOf(
            "税前" to abs(a.gross - b.gross),
            "五险一金" to abs(a.social - b.social),
            "专项" to abs(a.special - b.special),
            "月份" to abs(a.months - b.months).toDouble() * 500.0,  // 月份差按每月 500 折算
        )
        // maxByOrNull keeps the first entry among equal maxima. So when nothing differs, every
        // value is 0.0 and the result is "税前".
        return candidates.maxByOrNull { it.second }?.first ?: "—"
    }

    /**
     * The snapshot's months value goes to the calculator unchanged.
     */
    private fun recompute(s: RecentCompareSnapshot): SalaryResult =
        ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(s.gross, s.months, s.social, s.special)
        )

    private fun row(label: String, a: String, b: String, d: String, emphasize: Boolean = false) =
        RecentCompareRow(label, a, b, d, emphasize)

    private fun Double.money(): String = "¥" + Money.format(this)
    /**
     * Rates are fractions: 0.1234 × 100 rounded to cents gives "12.34%".
     */
    private fun Double.percent(): String = "${Money.round(this * 100)}%"

    /**
     * The delta is B minus A, so a positive value means record B is higher. For example, gross
     * 10000 to 10300 gives "+¥" followed by Money.format(300.0).
     */
    private fun delta(a: Double, b: Double, isPercent: Boolean = false): String {
        val d = b - a
        // Rates are fractions, so their cut-off is taken on percentage points: a change that
        // rounds to 0.00pt shows as "—", like one that rounds to ¥0.00.
        if (abs(if (isPercent) d * 100 else d) < 0.005) return "—"
        // Values that reach this line are never zero. Negative values get no "+" and rely on the
        // number's own formatting for the minus sign.
        val sign = if (d > 0) "+" else ""
        return if (isPercent) {
            // A rate change from 0.10 to 0.20 gives d = 0.1, which becomes Money.round(10.0)
            // followed by "pt".
            val v = Money.round(d * 100)
            "$sign${v}pt"
        } else {
            "$sign" + "¥" + Money.format(d)
        }
    }

    /**
     * A whole of zero or below returns 0.0 instead of dividing, which keeps Infinity and NaN out
     * of the ratio rows.
     */
    private fun safeRatio(part: Double, whole: Double): Double =
        if (whole <= 0.0) 0.0 else part / whole

}
