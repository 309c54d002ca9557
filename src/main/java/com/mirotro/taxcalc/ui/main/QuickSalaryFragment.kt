/*
 * Shows a monthly withholding estimate: three amount fields, prefilled from CalcPrefs, feed a
 * SalaryInput to ComprehensiveIncomeCalculator.cumulativeWithholding, and the resulting tax for
 * this month and net income are written to two text views. Every field change calls refresh, and
 * onResume refreshes again after reloading the special-deduction total and the city name, so edits
 * made on the settings or deduction screens show on return. Saving records the same computation in
 * QuickCalcHistoryStore and as a generic HistoryRecord under one timestamp.
 */
package com.mirotro.taxcalc.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.store.QuickCalcHistoryStore
import com.mirotro.taxcalc.tax.ComprehensiveIncomeCalculator
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SalaryInput
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.ui.bonus.AnnualBonusActivity
import com.mirotro.taxcalc.ui.deduction.DeductionActivity
import com.mirotro.taxcalc.ui.prefs.CalcPrefsActivity
import com.mirotro.taxcalc.ui.settlement.SettlementActivity
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.ui.widget.TabShell

/** 主页签工资明细计算器。 */
class QuickSalaryFragment : Fragment() {

    /**
     * Assigned in onViewCreated, which runs before any onResume, so the lifecycle callbacks below
     * find them set.
     */
    private lateinit var salaryField: FormFieldView
    private lateinit var socialField: FormFieldView
    private lateinit var specialField: FormFieldView
    private lateinit var taxView: TextView
    private lateinit var netView: TextView
    /**
     * Whether the help text is shown; it lives only in this fragment instance and flips on each
     * tap of the toggle.
     */
    private var helpVisible = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_tax_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_quick)
        TabShell.bindPromo(view, R.drawable.img_tab_promo_quick, R.string.tab_promo_quick_title, R.string.tab_promo_quick_subtitle)

        taxView = view.findViewById(R.id.tv_tax)
        netView = view.findViewById(R.id.tv_net)

        val container = view.findViewById<LinearLayout>(R.id.monthly_container)
        salaryField = container.addFormField(R.string.field_monthly_salary, FieldType.AMOUNT, CalcPrefs.monthlySalary)
        socialField = container.addFormField(R.string.home_form_social, FieldType.AMOUNT, CalcPrefs.socialInsuranceMonthly)
        // The special-deduction field starts from the monthly total computed by CalcPrefs rather
        // than a stored field value, and is reset to that total on every resume.
        specialField = container.addFormField(R.string.home_form_special, FieldType.AMOUNT, CalcPrefs.loadDeductionMonthlyTotal())

        view.findViewById<TextView>(R.id.tv_save_history).setOnClickListener { saveHistory() }

        listOf(salaryField, socialField, specialField).forEach { field ->
            field.setOnValueChanged { refresh() }
        }

        view.findViewById<TextView>(R.id.btn_edit_city_preset).setOnClickListener {
            startActivity(Intent(requireContext(), CalcPrefsActivity::class.java))
        }
        view.findViewById<TextView>(R.id.btn_quick_settlement).setOnClickListener {
            startActivity(Intent(requireContext(), SettlementActivity::class.java))
        }
        view.findViewById<TextView>(R.id.btn_quick_bonus).setOnClickListener {
            startActivity(Intent(requireContext(), AnnualBonusActivity::class.java))
        }
        view.findViewById<TextView>(R.id.btn_quick_deduction).setOnClickListener {
            startActivity(Intent(requireContext(), DeductionActivity::class.java))
        }

        val helpText = view.findViewById<TextView>(R.id.tv_help_text)
        view.findViewById<TextView>(R.id.tv_help_toggle).setOnClickListener {
            helpVisible = !helpVisible
            helpText.visibility = if (helpVisible) View.VISIBLE else View.GONE
        }

        refreshCity(view)
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Only the special field is reloaded here; salary and social keep what the user typed. The
        // silent setter is followed by an explicit refresh, which also runs on the first resume
        // right after onViewCreated has already refreshed once.
        specialField.setValueSilent(CalcPrefs.loadDeductionMonthlyTotal())
        view?.let { refreshCity(it) }
        refresh()
    }

    private fun refreshCity(view: View) {
        view.findViewById<TextView>(R.id.tv_city_preset_value).text =
            getString(R.string.home_city_preset_format, CalcPrefs.cityName)
    }

    private fun refresh() {
        // Months paid is clamped to 1..12 before calculating: a stored 0 becomes 1 and 15 becomes
        // 12.
        val months = CalcPrefs.monthsPaid.coerceIn(1, 12)
        val input = SalaryInput(
            monthlySalary = salaryField.value(),
            monthsPaid = months,
            socialInsurance = socialField.value(),
            specialDeductionMonthly = specialField.value()
        )
        val res = ComprehensiveIncomeCalculator.cumulativeWithholding(input)
        taxView.text = fmt(res.taxThisMonth)
        netView.text = fmt(res.netIncome)
    }

    /**
     * Rebuilds the input from the current field values and recomputes instead of reusing the
     * displayed text, so the saved numbers match the fields at tap time.
     */
    private fun saveHistory() {
        val months = CalcPrefs.monthsPaid.coerceIn(1, 12)
        val input = SalaryInput(
            monthlySalary = salaryField.value(),
            monthsPaid = months,
            socialInsurance = socialField.value(),
            specialDeductionMonthly = specialField.value()
        )
        val res = ComprehensiveIncomeCalculator.cumulativeWithholding(input)
        // One timestamp feeds savedAtMillis, the HistoryRecord timestamp and its toolId, so both
        // stores' entries for a save line up; the toolId reads like quick_12345.
        val operateAt = System.currentTimeMillis()
        QuickCalcHistoryStore.append(
            QuickCalcHistoryStore.Entry(
                gross = input.monthlySalary,
                social = input.socialInsurance,
                special = input.specialDeductionMonthly,
                tax = res.taxThisMonth,
                net = res.netIncome,
                savedAtMillis = operateAt
            )
        )
        HistoryStore.add(
            HistoryRecord(
                toolId = "${TOOL_QUICK_PREFIX}$operateAt",
                title = getString(R.string.shell_jxjs_home_title),
                summary = getString(
                    R.string.home_history_summary,
                    fmt(res.taxThisMonth),
                    fmt(res.netIncome)
                ),
                timestamp = operateAt,
                params = linkedMapOf(
                    KEY_GROSS to input.monthlySalary,
                    KEY_SOCIAL to input.socialInsurance,
                    KEY_SPECIAL to input.specialDeductionMonthly,
                    KEY_TAX to res.taxThisMonth,
                    KEY_NET to res.netIncome,
                    KEY_MONTHS to months.toDouble()
                )
            )
        )
    }

    /**
     * Prefixes the yuan sign to Money's formatting; used for both the on-screen values and the
     * history summary.
     */
    private fun fmt(v: Double) = "¥" + Money.format(v)

    /**
     * Public names for the toolId prefix and the params keys that saveHistory writes.
     */
    companion object {
        const val TOOL_QUICK_PREFIX = "quick_"
        const val KEY_GROSS = "gross"
        const val KEY_SOCIAL = "social"
        const val KEY_SPECIAL = "special"
        const val KEY_TAX = "tax"
        const val KEY_NET = "net"
        const val KEY_MONTHS = "months"
    }
}
