/*
 * Drives the home tax screen: it builds monthly and annual input forms in code, recomputes tax and
 * take-home pay through ComprehensiveIncomeCalculator on each change, renders a detail list and
 * logs each result to HistoryStore. Every field callback, mode switch and resume ends in
 * refresh(), which reads the active mode's fields, turns them into a per-month SalaryInput and
 * updates the headline texts, detail rows and deduction summary. Monthly salary and social amounts
 * are written to CalcPrefs as they change. Annual fields copy twelve times the monthly values
 * until the user edits them, which annualEdited tracks. Mode, months paid and edited annual
 * amounts survive recreation through the saved-state bundle.
 */
package com.mirotro.taxcalc.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.tax.ComprehensiveIncomeCalculator
import com.mirotro.taxcalc.tax.DeductionCalculator
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SalaryInput
import com.mirotro.taxcalc.tax.SalaryResult
import com.mirotro.taxcalc.tool.FieldSpec
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.ResultRow
import com.mirotro.taxcalc.tool.RowStyle
import com.mirotro.taxcalc.ui.calc.ResultRenderer
import com.mirotro.taxcalc.ui.deduction.DeductionActivity
import com.mirotro.taxcalc.ui.settlement.SettlementActivity
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.ui.widget.SegmentedView

/**
 * 首页「个税计算」。
 *
 * 月度模式：工资收入/社保/专项 → 实时税额/到手，可展开明细；
 * 年度模式：按全年收入/社保/专项估算全年税额。
 * 字段默认取自 CalcPrefs。
 */
class TaxHomeFragment : Fragment() {

    /**
     * View references are assigned in onViewCreated before anything calls refresh(), which writes
     * to them; touching them earlier throws.
     */
    private lateinit var taxView: TextView
    private lateinit var netView: TextView
    private lateinit var detailContainer: LinearLayout
    private lateinit var detailCard: View
    private lateinit var detailEntry: View
    private lateinit var detailEntryAction: TextView
    private lateinit var detailToggle: TextView
    /**
     * Monthly inputs keyed by KEY_SALARY, KEY_SOCIAL, KEY_SPECIAL and KEY_MONTHS; the linked map
     * keeps the order in which the fields were added to the container.
     */
    private val monthlyFields = LinkedHashMap<String, FormFieldView>()
    /**
     * Annual inputs keyed by the KEY_ANNUAL_* constants; the preview, detail rows and history all
     * read amounts from here while annual mode is on.
     */
    private val annualFields = LinkedHashMap<String, FormFieldView>()
    /**
     * Annual keys the user has typed into or that were restored from a bundle;
     * syncAnnualFromMonthly skips these, so a manual annual figure is never overwritten for the
     * life of the fragment.
     */
    private val annualEdited = linkedSetOf<String>()
    private var isAnnualMode = false
    /**
     * Holds 12 until onViewCreated loads the saved or preferred value; the months callback keeps
     * it within 1..12.
     */
    private var monthsPaid = 12

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tax_home, container, false)

    /**
     * The order matters: views are looked up first, the saved mode and months are read before the
     * forms are built with them, and applyMode/refresh run last, after every field exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        taxView = view.findViewById(R.id.tv_tax)
        netView = view.findViewById(R.id.tv_net)
        detailContainer = view.findViewById(R.id.detail_container)
        detailCard = view.findViewById(R.id.detail_card)
        detailEntry = view.findViewById(R.id.ll_detail_entry)
        detailEntryAction = view.findViewById(R.id.tv_detail_entry_action)
        detailToggle = view.findViewById(R.id.tv_detail_toggle)
        // A saved bundle takes priority over CalcPrefs, so recreation keeps the on-screen months
        // even if the preference differs.
        monthsPaid = savedInstanceState?.getInt(KEY_MONTHS) ?: CalcPrefs.monthsPaid
        isAnnualMode = savedInstanceState?.getBoolean(KEY_ANNUAL_MODE) ?: false

        buildMonthlyForm(view, savedInstanceState)
        buildAnnualForm(view, savedInstanceState)
        bindSegment(view)
        bindActions(view)
        bindDetailToggle()
        // bindSegment already passes the selection to setItems; this call selects the same index
        // again.
        view.findViewById<SegmentedView>(R.id.segment_period).setSelected(if (isAnnualMode) 1 else 0)
        applyMode()
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_MONTHS, monthsPaid)
        outState.putBoolean(KEY_ANNUAL_MODE, isAnnualMode)
        // Only the annual amounts the user typed are kept; buildAnnualForm marks them edited again.
        annualEdited.forEach { key -> annualFields[key]?.let { outState.putDouble(key, it.value()) } }
    }

    /**
     * Runs after returning from DeductionActivity or SettlementActivity as well as on first show,
     * so the home figures and the history entry are rebuilt each time.
     */
    override fun onResume() {
        super.onResume()
        // 专项扣除入口可能在本页之外修改过总金额，返回首页时刷新首页专项扣除月合计。
        monthlyFields[KEY_SPECIAL]?.setValueSilent(CalcPrefs.loadDeductionMonthlyTotal())
        // Annual fields the user has not edited follow the refreshed special total, e.g. a new
        // monthly total of 1500 becomes 18000 in the annual special field.
        syncAnnualFromMonthly()
        refresh()
    }

    /**
     * Builds the three amount fields and the months field into monthly_container; each amount
     * callback persists, resyncs the annual form and refreshes, in that order, so the annual copy
     * is current before the result is drawn.
     */
    private fun buildMonthlyForm(root: View, savedInstanceState: Bundle?) {
        val container = root.findViewById<LinearLayout>(R.id.monthly_container)
        val defaultSpecial = CalcPrefs.loadDeductionMonthlyTotal()
        listOf(
            Triple(KEY_SALARY, R.string.home_form_salary, CalcPrefs.monthlySalary),
            Triple(KEY_SOCIAL, R.string.home_form_social, CalcPrefs.socialInsuranceMonthly),
            Triple(KEY_SPECIAL, R.string.home_form_special, defaultSpecial)
        ).forEach { (key, labelRes, default) ->
            val initial = if (savedInstanceState?.containsKey(key) == true) savedInstanceState.getDouble(key) else default
            // A restored bundle value wins over the CalcPrefs default only when the bundle holds
            // that key.
            monthlyFields[key] = addField(container, key, labelRes, initial) {
                persist(key, it)
                syncAnnualFromMonthly()
                refresh()
            }
        }
        // Months is an integer field with its own callback because it is stored in monthsPaid and
        // CalcPrefs.monthsPaid rather than through persist().
        monthlyFields[KEY_MONTHS] = addField(
            container,
            KEY_MONTHS,
            R.string.home_form_months,
            monthsPaid.toDouble(),
            type = FieldType.INT,
            suffix = "个月"
        ) {
            // Out-of-range input is clamped, e.g. 15 becomes 12 and 0 becomes 1; the clamped value
            // is what the calculator and history see.
            monthsPaid = it.toInt().coerceIn(1, 12)
            CalcPrefs.monthsPaid = monthsPaid
            refresh()
        }
    }

    /**
     * Annual defaults come straight from CalcPrefs multiplied by twelve, e.g. a stored monthly
     * salary of 8000 gives 96000; any key found in the bundle is taken as user-edited so the next
     * sync leaves it alone.
     */
    private fun buildAnnualForm(root: View, savedInstanceState: Bundle?) {
        val container = root.findViewById<LinearLayout>(R.id.annual_container)
        val monthlyIncome = CalcPrefs.monthlySalary
        val monthlySocial = CalcPrefs.socialInsuranceMonthly
        val monthlySpecial = CalcPrefs.loadDeductionMonthlyTotal()
        listOf(
            Triple(KEY_ANNUAL_INCOME, R.string.home_form_annual_income, monthlyIncome * MONTHS),
            Triple(KEY_ANNUAL_SOCIAL, R.string.home_form_social, monthlySocial * MONTHS),
            Triple(KEY_ANNUAL_SPECIAL, R.string.home_form_special, monthlySpecial * MONTHS)
        ).forEach { (key, labelRes, default) ->
            val initialRestored = savedInstanceState?.containsKey(key) == true
            val initial = if (initialRestored) savedInstanceState!!.getDouble(key) else default
            if (initialRestored) annualEdited += key
            // Any edit marks the key permanently, so from then on that annual field no longer
            // follows the monthly form.
            annualFields[key] = addField(container, key, labelRes, initial) {
                annualEdited += key
                refresh()
            }
        }
    }

    /**
     * A missing monthly field counts as 0.0, giving an annual default of 0.0 for that key.
     */
    private fun syncAnnualFromMonthly() {
        val monthly = mapOf(
            KEY_ANNUAL_INCOME to (monthlyFields[KEY_SALARY]?.value() ?: 0.0) * MONTHS,
            KEY_ANNUAL_SOCIAL to (monthlyFields[KEY_SOCIAL]?.value() ?: 0.0) * MONTHS,
            KEY_ANNUAL_SPECIAL to (monthlyFields[KEY_SPECIAL]?.value() ?: 0.0) * MONTHS
        )
        monthly.forEach { (key, value) ->
            if (key !in annualEdited) annualFields[key]?.setValueSilent(value)
        }
    }

    /**
     * Creates one FormFieldView, hooks its change callback, binds the starting value and appends
     * it to the container at full width; amount fields default to the AMOUNT type with a 元 suffix.
     */
    private fun addField(
        container: LinearLayout,
        key: String,
        labelRes: Int,
        value: Double,
        type: FieldType = FieldType.AMOUNT,
        suffix: String = "元",
        onChanged: (Double) -> Unit
    ): FormFieldView {
        val field = FormFieldView(requireContext())
        field.setOnValueChanged(onChanged)
        field.bind(FieldSpec(key, labelRes, type, "0", value, suffix = suffix), value)
        container.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return field
    }

    /**
     * On a segment change the visible container is swapped first, then unedited annual fields are
     * resynced, then refresh() recomputes for the new mode.
     */
    private fun bindSegment(root: View) {
        root.findViewById<SegmentedView>(R.id.segment_period).setItems(
            listOf(
                getString(R.string.home_segment_monthly),
                getString(R.string.home_segment_annual)
            ),
            selected = if (isAnnualMode) 1 else 0
        ) {
            isAnnualMode = it == 1
            applyMode()
            syncAnnualFromMonthly()
            refresh()
        }
    }

    /**
     * Returns silently when the view is already gone, e.g. a late callback after onDestroyView.
     */
    private fun applyMode() {
        val root = view ?: return
        root.findViewById<View>(R.id.monthly_container).visibility = if (isAnnualMode) View.GONE else View.VISIBLE
        root.findViewById<View>(R.id.annual_container).visibility = if (isAnnualMode) View.VISIBLE else View.GONE
    }

    /**
     * The banner and its action text share one listener, as do the deduction row and its edit
     * text, so each pair opens the same screen.
     */
    private fun bindActions(root: View) {
        val openSettlement = View.OnClickListener {
            startActivity(Intent(requireContext(), SettlementActivity::class.java))
        }
        root.findViewById<View>(R.id.ll_settlement_banner).setOnClickListener(openSettlement)
        root.findViewById<TextView>(R.id.tv_settlement_action).setOnClickListener(openSettlement)
        root.findViewById<View>(R.id.iv_help).setOnClickListener { showHelpDialog() }
        val openDeduction = View.OnClickListener {
            startActivity(Intent(requireContext(), DeductionActivity::class.java))
        }
        root.findViewById<View>(R.id.ll_deduction_entry).setOnClickListener(openDeduction)
        root.findViewById<TextView>(R.id.tv_deduction_edit).setOnClickListener(openDeduction)
    }

    /**
     * The card's current visibility is the only toggle state: expanding shows the card, hides the
     * entry row and relabels the toggle to collapse, and a second tap reverses all three.
     */
    private fun bindDetailToggle() {
        val toggle = View.OnClickListener {
            val expanding = detailCard.visibility != View.VISIBLE
            detailCard.visibility = if (expanding) View.VISIBLE else View.GONE
            detailEntry.visibility = if (expanding) View.GONE else View.VISIBLE
            detailToggle.setText(if (expanding) R.string.common_collapse else R.string.home_view_detail)
        }
        detailEntry.setOnClickListener(toggle)
        detailEntryAction.setOnClickListener(toggle)
        detailToggle.setOnClickListener(toggle)
    }

    private fun showHelpDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.home_help)
            .setMessage(R.string.home_help_text)
            .setPositiveButton(R.string.common_confirm, null)
            .show()
    }

    /**
     * Annual mode feeds yearly amounts divided by twelve with 12 months, shows the cumulative tax
     * as the year's tax and multiplies the monthly net by twelve, e.g. 120000 a year runs as 10000
     * a month; monthly mode shows this month's withholding and the monthly net.
     */
    private fun refresh() {
        val root = view ?: return
        val result = if (isAnnualMode) annualPreview() else monthlyPreview()
        val tax = if (isAnnualMode) result.taxCumulative else result.taxThisMonth
        val net = if (isAnnualMode) result.netIncome * MONTHS else result.netIncome
        taxView.text = fmt(tax)
        netView.text = fmt(net)
        root.findViewById<TextView>(R.id.tv_tax_caption)
            .setText(if (isAnnualMode) R.string.home_real_time_tax_annual else R.string.home_real_time_tax)
        root.findViewById<TextView>(R.id.tv_net_caption)
            .setText(if (isAnnualMode) R.string.home_real_time_net_annual else R.string.home_real_time_net)
        ResultRenderer.render(detailContainer, detailRows(result))
        refreshDeductionEntry(root)
        // Every refresh, including each keystroke callback, resume and mode switch, adds a history
        // record.
        saveToHistory(tax, net)
    }

    /**
     * The deduction row is hidden in annual mode; its summary is recalculated from the stored
     * deduction input, not from the special field, and shows the empty text when the monthly total
     * is 0.0 or below.
     */
    private fun refreshDeductionEntry(root: View) {
        root.findViewById<View>(R.id.ll_deduction_entry).visibility = if (isAnnualMode) View.GONE else View.VISIBLE
        val result = DeductionCalculator.calculate(CalcPrefs.loadDeductionInput())
        val summary = root.findViewById<TextView>(R.id.tv_deduction_summary)
        summary.text = if (result.monthlyTotal > 0.0) {
            getString(R.string.home_deduction_summary, Money.format(result.monthlyTotal))
        } else {
            getString(R.string.home_deduction_empty)
        }
    }

    /**
     * Cumulative withholding over monthsPaid months of the monthly form's values, with missing
     * fields read as 0.0.
     */
    private fun monthlyPreview(): SalaryResult =
        ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(
                monthlySalary = monthlyFields[KEY_SALARY]?.value() ?: 0.0,
                monthsPaid = monthsPaid,
                socialInsurance = monthlyFields[KEY_SOCIAL]?.value() ?: 0.0,
                specialDeductionMonthly = monthlyFields[KEY_SPECIAL]?.value() ?: 0.0
            )
        )

    private fun annualPreview(): SalaryResult =
        ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(
                monthlySalary = (annualFields[KEY_ANNUAL_INCOME]?.value() ?: 0.0) / MONTHS,
                monthsPaid = 12,
                socialInsurance = (annualFields[KEY_ANNUAL_SOCIAL]?.value() ?: 0.0) / MONTHS,
                specialDeductionMonthly = (annualFields[KEY_ANNUAL_SPECIAL]?.value() ?: 0.0) / MONTHS
            )
        )

    /**
     * 年度模式展示全年计税依据；月度模式展示累计预扣法逐项。
     */
    private fun detailRows(r: SalaryResult): List<ResultRow> =
        if (isAnnualMode) annualDetailRows(r) else monthlyDetailRows(r)

    /**
     * Cumulative rows multiply the monthly figures by monthsPaid, e.g. 10000 salary over 6 months
     * shows 60000 income and 30000 basic deduction at 5000 per month; the rate and quick deduction
     * come from the bracket the calculator chose.
     */
    private fun monthlyDetailRows(r: SalaryResult): List<ResultRow> {
        val income = monthlyFields[KEY_SALARY]?.value() ?: 0.0
        val social = monthlyFields[KEY_SOCIAL]?.value() ?: 0.0
        val special = monthlyFields[KEY_SPECIAL]?.value() ?: 0.0
        val cumulativeIncome = income * monthsPaid
        return listOf(
            ResultRow(getString(R.string.home_form_salary), fmt(income)),
            ResultRow(getString(R.string.home_real_time_tax_monthly, monthsPaid), fmt(r.taxCumulative)),
            ResultRow(getString(R.string.home_detail_cumulative_income), fmt(cumulativeIncome)),
            ResultRow(getString(R.string.home_detail_basic_deduction), fmt(monthsPaid * 5000.0)),
            ResultRow(getString(R.string.home_detail_social), fmt(social * monthsPaid)),
            ResultRow(getString(R.string.home_detail_special), fmt(special * monthsPaid)),
            ResultRow(getString(R.string.home_detail_taxable), fmt(r.taxableCumulative), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.home_detail_rate), percent(r.bracket.rate)),
            ResultRow(getString(R.string.home_detail_quick_deduction), fmt(r.bracket.quickDeduction)),
            ResultRow(getString(R.string.home_detail_effective_rate), percent(r.effectiveRate)),
            ResultRow(getString(R.string.mine_disclaimer), getString(R.string.mine_disclaimer), RowStyle.CAPTION)
        )
    }

    /**
     * Yearly amounts are shown as typed; the basic deduction row is fixed at 60000, twelve months
     * at 5000.
     */
    private fun annualDetailRows(r: SalaryResult): List<ResultRow> {
        val income = annualFields[KEY_ANNUAL_INCOME]?.value() ?: 0.0
        val social = annualFields[KEY_ANNUAL_SOCIAL]?.value() ?: 0.0
        val special = annualFields[KEY_ANNUAL_SPECIAL]?.value() ?: 0.0
        return listOf(
            ResultRow(getString(R.string.home_form_annual_income), fmt(income)),
            ResultRow(getString(R.string.home_real_time_tax_annual), fmt(r.taxCumulative)),
            ResultRow(getString(R.string.home_detail_basic_deduction_annual), fmt(60000.0)),
            ResultRow(getString(R.string.home_detail_annual_social), fmt(social)),
            ResultRow(getString(R.string.home_detail_annual_special), fmt(special)),
            ResultRow(getString(R.string.home_detail_annual_taxable), fmt(r.taxableCumulative), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.home_detail_rate), percent(r.bracket.rate)),
            ResultRow(getString(R.string.home_detail_quick_deduction), fmt(r.bracket.quickDeduction)),
            ResultRow(getString(R.string.home_detail_effective_rate), percent(r.effectiveRate)),
            ResultRow(getString(R.string.mine_disclaimer), getString(R.string.mine_disclaimer), RowStyle.CAPTION)
        )
    }

    /**
     * Params are always per-month values, so annual amounts are divided by twelve, e.g. 96000 is
     * stored as 8000; the months entry is monthsPaid in either mode.
     */
    private fun saveToHistory(tax: Double, net: Double) {
        val salary = if (isAnnualMode) (annualFields[KEY_ANNUAL_INCOME]?.value() ?: 0.0) / MONTHS
        else monthlyFields[KEY_SALARY]?.value() ?: 0.0
        val social = if (isAnnualMode) (annualFields[KEY_ANNUAL_SOCIAL]?.value() ?: 0.0) / MONTHS
        else monthlyFields[KEY_SOCIAL]?.value() ?: 0.0
        val special = if (isAnnualMode) (annualFields[KEY_ANNUAL_SPECIAL]?.value() ?: 0.0) / MONTHS
        else monthlyFields[KEY_SPECIAL]?.value() ?: 0.0
        HistoryStore.add(
            HistoryRecord(
                toolId = TOOL_HOME,
                title = getString(R.string.home_title),
                summary = getString(R.string.home_history_summary, fmt(tax), fmt(net)),
                timestamp = System.currentTimeMillis(),
                params = linkedMapOf(
                    KEY_SALARY to salary,
                    KEY_SOCIAL to social,
                    KEY_SPECIAL to special,
                    KEY_MONTHS to monthsPaid.toDouble()
                )
            )
        )
    }

    /**
     * Unmatched keys, including KEY_SPECIAL, fall through the when without writing anything.
     */
    private fun persist(key: String, value: Double) {
        when (key) {
            // 专项扣除不写入 CalcPrefs：详细口径由 DeductionActivity 管理。
            KEY_SALARY -> CalcPrefs.monthlySalary = value
            KEY_SOCIAL -> CalcPrefs.socialInsuranceMonthly = value
        }
    }

    /**
     * Prefixes the yuan sign to Money.format output, e.g. a tax of 290 is shown with ¥ in front.
     */
    private fun fmt(value: Double): String = "¥" + Money.format(value)
    /**
     * Rounds at hundredths of a percent, so 0.03 becomes 3.
     */
    private fun percent(rate: Double): String = Money.round(rate * 100).toString() + "%"

    /**
     * Saved-state keys share one namespace: KEY_MONTHS and KEY_ANNUAL_MODE hold mode state, and
     * the annual keys hold edited amounts, so new keys must not collide with these.
     */
    companion object {
        const val TOOL_HOME = "home"
        const val HISTORY_KEY_SALARY = "salary"
        const val HISTORY_KEY_SOCIAL = "social"
        const val HISTORY_KEY_SPECIAL = "special"
        const val HISTORY_KEY_MONTHS = "months"
        private const val KEY_MONTHS = "months"
        private const val KEY_ANNUAL_MODE = "annual_mode"
        private const val KEY_SALARY = "salary"
        private const val KEY_SOCIAL = "social"
        private const val KEY_SPECIAL = "special"
        private const val KEY_ANNUAL_INCOME = "annual_income"
        private const val KEY_ANNUAL_SOCIAL = "annual_social"
        private const val KEY_ANNUAL_SPECIAL = "annual_special"
        /**
         * Months used for annual conversion regardless of monthsPaid; a Double so the
         * multiplications and divisions stay in floating point.
         */
        private const val MONTHS = 12.0
    }
}
