/*
 * Shows a mortgage repayment summary and the full month-by-month schedule. intent() packs a
 * Serializable MortgageInput and an equal-payment flag, and onCreate reads them back. onCreate
 * runs MortgageCalculator for the whole loan and adds a summary paragraph. Combined loans also get
 * a commercial/fund split paragraph. Each schedule entry then gets one weighted row, with text()
 * and plain() formatting the cells and rates.
 */
package com.mirotro.taxcalc.ui.mortgage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tax.MortgageCalculator
import com.mirotro.taxcalc.tax.MortgageInput
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.RepaymentMethod
import com.mirotro.taxcalc.util.SystemBars
import java.math.BigDecimal

/** 还款明细：贷款汇总（组合贷款另列两部分）与逐月还款计划。 */
class MortgageDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_mortgage_detail)
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)
        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }

        // Relies on the activity being started through intent(), which always puts this extra;
        // without it the cast fails.
        @Suppress("DEPRECATION")
        val input = intent.getSerializableExtra(EXTRA_INPUT) as MortgageInput
        // A missing flag defaults to equal payment.
        val method = if (intent.getBooleanExtra(EXTRA_EQUAL_PAYMENT, true)) RepaymentMethod.EQUAL_PAYMENT
        else RepaymentMethod.EQUAL_PRINCIPAL
        // A fund part makes it a combined loan (a fund-only loan is one with no commercial part).
        val result = if (input.fundAmount > 0) MortgageCalculator.calculateCombined(input, method)
        else MortgageCalculator.calculateLoan(input.loanAmount, input.annualRate, input.years, method)

        val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
        val totals = findViewById<LinearLayout>(R.id.total_container)
        totals.addView(text(getString(R.string.mortgage_detail_summary, Money.format(result.loanAmount),
            Money.format(result.monthlyPayment), Money.format(result.totalInterest), Money.format(result.totalPayment)),
            R.style.TextAppearance_TaxCalc_Body))
        // The split needs both parts to be positive. A fund amount equal to or above loanAmount
        // shows no split paragraph, although the total above was still computed by
        // calculateCombined.
        if (input.fundAmount > 0 && input.fundAmount < input.loanAmount) {
            // Example: loanAmount 1,000,000 with fundAmount 600,000 gives a 400,000 commercial
            // part at annualRate and a 600,000 fund part at fundRate, both over the same years.
            val commercialAmount = input.loanAmount - input.fundAmount
            val commercial = MortgageCalculator.calculateLoan(commercialAmount, input.annualRate, input.years, method)
            val fund = MortgageCalculator.calculateLoan(input.fundAmount, input.fundRate, input.years, method)
            totals.addView(text(getString(R.string.mortgage_detail_combined,
                Money.format(commercialAmount), plain(input.annualRate), Money.format(commercial.monthlyPayment),
                Money.format(commercial.totalInterest),
                Money.format(input.fundAmount), plain(input.fundRate), Money.format(fund.monthlyPayment),
                Money.format(fund.totalInterest)), R.style.TextAppearance_TaxCalc_Secondary).apply { setPadding(0, gap, 0, 0) })
        }

        // The note receives the number of schedule entries, which is the number of monthly rows
        // added below.
        findViewById<TextView>(R.id.tv_schedule_note).text = getString(R.string.mortgage_schedule_note, result.schedule.size)
        val schedule = findViewById<LinearLayout>(R.id.schedule_container)
        // One plain row per month; the weights match the header row in the layout.
        result.schedule.forEach { e ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, gap / 2, 0, gap / 2) }
            // Width 0 with weights 0.6, 1, 1 and 1.4 splits each row in proportion, so the columns
            // line up across rows.
            listOf(e.period.toString() to 0.6f, Money.format(e.payment) to 1f, Money.format(e.interest) to 1f,
                Money.format(e.remaining) to 1.4f).forEachIndexed { i, (value, weight) ->
                row.addView(text(value, R.style.TextAppearance_TaxCalc_Body).apply {
                    // Only the period column stays start-aligned; the amount columns align to the
                    // end.
                    if (i > 0) gravity = Gravity.END
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight))
            }
            schedule.addView(row)
        }
    }

    /**
     * Creates a TextView with the given appearance; the caller supplies any layout params.
     */
    private fun text(value: String, appearance: Int) = TextView(this).apply {
        setTextAppearance(appearance)
        text = value
    }

    /**
     * Prints a rate without exponent or trailing zeros, e.g. 3.10 as 3.1 and 4.0 as 4.
     */
    private fun plain(v: Double) = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

    companion object {
        private const val EXTRA_INPUT = "extra_mortgage_input"
        private const val EXTRA_EQUAL_PAYMENT = "extra_equal_payment"

        fun intent(context: Context, input: MortgageInput, isEqualPayment: Boolean): Intent =
            Intent(context, MortgageDetailActivity::class.java)
                .putExtra(EXTRA_INPUT, input)
                .putExtra(EXTRA_EQUAL_PAYMENT, isEqualPayment)
    }
}
