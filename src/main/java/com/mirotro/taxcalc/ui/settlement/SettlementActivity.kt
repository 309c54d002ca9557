/*
 * Builds nine amount fields for an annual comprehensive income settlement, passes all nine values
 * to SettlementCalculator on any edit, and shows the result. The fields list is positional:
 * refresh reads values by index into SettlementInput, so any added, removed or reordered field
 * must be matched in that constructor call. The sign of the result's balance decides the verdict
 * line and which extra row appears. A negative balance is a refund of its absolute value, a
 * positive one is an amount still to pay, and zero adds neither row.
 */
package com.mirotro.taxcalc.ui.settlement

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tax.SettlementCalculator
import com.mirotro.taxcalc.tax.SettlementInput
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.ResultRow
import com.mirotro.taxcalc.tool.RowStyle
import com.mirotro.taxcalc.tool.ToolRegistry.yuan
import com.mirotro.taxcalc.ui.calc.ResultRenderer
import com.mirotro.taxcalc.ui.main.addFormField
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.util.SystemBars
import kotlin.math.abs
import kotlin.math.roundToInt

/** 综合所得年度汇算：全年收入与扣除 → 应纳税额，与已预缴比较得出退税或补税。 */
class SettlementActivity : AppCompatActivity() {

    /**
     * Set once in onCreate in the same order as SettlementInput's parameters; refresh depends on
     * that order.
     */
    private lateinit var fields: List<FormFieldView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_settlement)
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)
        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }

        // Field order matches the SettlementInput parameters. First values: 120,000 salary with
        // 12,000 social and 24,000 special deductions, 2,280 prepaid (withheld without the special
        // deductions), which ends in a refund.
        val form = findViewById<LinearLayout>(R.id.form_container)
        // Each pair is a label resource and a first value, and map appends one amount field per
        // pair to the form in list order.
        fields = listOf(
            R.string.field_salary_income to 120_000.0,
            R.string.field_labor_income to 0.0,
            R.string.field_manuscript_income to 0.0,
            R.string.field_royalty_income to 0.0,
            R.string.field_social_annual to 12_000.0,
            R.string.field_special_annual to 24_000.0,
            R.string.field_other_deduction to 0.0,
            R.string.field_donation to 0.0,
            R.string.field_prepaid to 2_280.0,
        ).map { (label, first) -> form.addFormField(label, FieldType.AMOUNT, first) }
        // Every field triggers the same full recompute; no field has logic of its own.
        fields.forEach { it.setOnValueChanged { refresh() } }
        // Draws the verdict and rows for the first values before any edit.
        refresh()
    }

    private fun refresh() {
        // value() gives 0.0 for empty or unparsable text, so a cleared field counts as zero
        // instead of stopping the calculation.
        val v = fields.map { it.value() }
        val r = SettlementCalculator.calculate(SettlementInput(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]))
        // A negative balance is shown as its absolute value in the refund message, so -1,200 reads
        // as a refund of 1,200; a positive balance uses the pay message.
        findViewById<TextView>(R.id.tv_verdict).text = when {
            r.balance < 0 -> getString(R.string.settlement_verdict_refund, yuan(abs(r.balance)))
            r.balance > 0 -> getString(R.string.settlement_verdict_pay, yuan(r.balance))
            else -> getString(R.string.settlement_verdict_none)
        }
        // The rate row shows a whole percent: a bracket rate of 0.1 becomes 10%, and roundToInt
        // turns a product that is not exact in floating point into a whole number.
        val rows = mutableListOf(
            ResultRow(getString(R.string.settlement_row_income_total), yuan(r.incomeTotal)),
            ResultRow(getString(R.string.settlement_row_deduction_total), yuan(r.deductionTotal)),
            ResultRow(getString(R.string.settlement_row_taxable), yuan(r.taxableIncome)),
            ResultRow(getString(R.string.settlement_row_rate), "${(r.bracket.rate * 100).roundToInt()}%"),
            ResultRow(getString(R.string.settlement_row_quick_deduction), yuan(r.bracket.quickDeduction)),
            ResultRow(getString(R.string.settlement_row_tax_payable), yuan(r.taxPayable), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.settlement_row_prepaid), yuan(r.prepaidTax)),
        )
        // At most one of these two rows is added; with a zero balance the panel ends at the
        // prepaid row.
        if (r.balance < 0) rows += ResultRow(getString(R.string.settlement_row_refund), yuan(-r.balance), RowStyle.POSITIVE)
        if (r.balance > 0) rows += ResultRow(getString(R.string.settlement_row_pay), yuan(r.balance), RowStyle.NEGATIVE)
        // The full row list is handed over on every refresh.
        ResultRenderer.render(findViewById(R.id.result_container), rows)
    }
}
