/*
 * Builds the mortgage tab: a form of input fields, a three-way loan-type segment, and two result
 * cards that show equal-payment and equal-principal results side by side. It also links to the
 * social-insurance calculator and to a repayment-schedule screen. Loan type, calc mode and rate
 * algorithm live in three int fields that are saved to the instance bundle. Amount inputs are
 * written to CalcPrefs on each edit and read back as defaults when the form is rebuilt. An edit
 * runs persist, then onFieldChanged, then the matching apply step where one exists, then refresh,
 * which rebuilds a MortgageInput and recomputes both cards.
 */
package com.mirotro.taxcalc.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.MortgageCalculator
import com.mirotro.taxcalc.tax.MortgageInput
import com.mirotro.taxcalc.tax.MortgageResult
import com.mirotro.taxcalc.tax.RateAlgorithm
import com.mirotro.taxcalc.tax.RepaymentMethod
import com.mirotro.taxcalc.tool.FieldSpec
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.ResultRow
import com.mirotro.taxcalc.tool.RowStyle
import com.mirotro.taxcalc.tool.SelectOption
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.calc.ResultRenderer
import com.mirotro.taxcalc.ui.mortgage.MortgageDetailActivity
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.ui.widget.SegmentedView
import com.mirotro.taxcalc.ui.widget.enableCardRipple

/** 房贷试算 Tab：房贷基础字段 + 组合贷款/双方案对照 + 社保计算入口。 */
class MortgageSocialFragment : Fragment() {

    /**
     * Used directly as the segment's item index (0 commercial, 1 fund, 2 combined), so the TYPE_
     * constants must keep the order of the labels in bindSegment.
     */
    private var loanType = TYPE_COMMERCIAL
    private var calcMode = MODE_BY_AMOUNT
    private var rateAlgorithm = RATE_LPR_BASE
    /**
     * Not written to the bundle, so after recreation the selection starts again at equal payment.
     */
    private var currentMethod = RepaymentMethod.EQUAL_PAYMENT

    /**
     * Keyed by the KEY_ strings and filled in buildForm; lookups use ?. so a missing key reads as
     * null.
     */
    private val fields = mutableMapOf<String, FormFieldView>()

    private lateinit var rateNote: TextView
    private lateinit var effectiveRateView: TextView
    private lateinit var equalPaymentCard: LinearLayout
    private lateinit var equalPrincipalCard: LinearLayout
    private lateinit var scheduleButton: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_mortgage_social, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        equalPaymentCard = view.findViewById(R.id.equal_payment_card)
        equalPrincipalCard = view.findViewById(R.id.equal_principal_card)
        rateNote = view.findViewById(R.id.tv_rate_note)
        effectiveRateView = view.findViewById(R.id.tv_effective_rate)
        scheduleButton = view.findViewById(R.id.btn_schedule)
        // These reads must come before buildForm, because the calc-mode and rate-algorithm
        // selectors use calcMode and rateAlgorithm as their defaults. Bundle.getInt returns 0 for
        // a missing key, and 0 equals each default constant here.
        loanType = savedInstanceState?.getInt(KEY_LOAN_TYPE) ?: TYPE_COMMERCIAL
        calcMode = savedInstanceState?.getInt(KEY_CALC_MODE) ?: MODE_BY_AMOUNT
        rateAlgorithm = savedInstanceState?.getInt(KEY_RATE_ALGO) ?: RATE_LPR_BASE

        buildForm(view.findViewById(R.id.form_container), savedInstanceState)
        bindSegment(view)
        bindActions(view)
        // The apply steps need both the fields map and the lateinit views set above, and they only
        // change visibility. refresh runs last, so the first card contents reflect the restored
        // state.
        applyLoanType()
        applyCalcMode()
        applyRateAlgorithm()
        refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only selector ints go here; amounts already reach CalcPrefs through persist.
        outState.putInt(KEY_LOAN_TYPE, loanType)
        outState.putInt(KEY_CALC_MODE, calcMode)
        outState.putInt(KEY_RATE_ALGO, rateAlgorithm)
    }

    private fun buildForm(container: LinearLayout, savedInstanceState: Bundle?) {
        // List order is the on-screen order. The rate and fund-rate defaults, 3.5 and 2.85, are
        // fixed here rather than read from CalcPrefs, and persist never stores either of them.
        val specs = listOf(
            Field(KEY_CALC_MODE, R.string.mortgage_field_calc_mode, FieldType.SELECT, "", calcMode.toDouble(),
                listOf(
                    SelectOption(MODE_BY_AMOUNT.toDouble(), getString(R.string.mortgage_mode_amount)),
                    SelectOption(MODE_BY_HOUSE.toDouble(), getString(R.string.mortgage_mode_house)),
                )),
            Field(KEY_LOAN_AMOUNT, R.string.mortgage_field_loan_amount, FieldType.AMOUNT, "元", CalcPrefs.loanAmount),
            Field(KEY_HOUSE_PRICE, R.string.mortgage_field_house_price, FieldType.AMOUNT, "元", CalcPrefs.housePrice),
            Field(KEY_AREA, R.string.mortgage_field_area, FieldType.AMOUNT, "㎡", CalcPrefs.houseArea),
            Field(KEY_DOWN_PAY, R.string.mortgage_field_down_payment, FieldType.PERCENT, "%", CalcPrefs.downPaymentRatio),
            Field(KEY_RATE_ALGO, R.string.mortgage_field_rate_algo, FieldType.SELECT, "", rateAlgorithm.toDouble(),
                listOf(
                    SelectOption(RATE_LPR_BASE.toDouble(), getString(R.string.mortgage_algo_lpr)),
                    SelectOption(RATE_DISCOUNT.toDouble(), getString(R.string.mortgage_algo_discount)),
                    SelectOption(RATE_SPREAD.toDouble(), getString(R.string.mortgage_algo_spread)),
                )),
            Field(KEY_RATE, R.string.mortgage_field_rate, FieldType.PERCENT, "%", 3.5),
            Field(KEY_RATE_PARAM, R.string.mortgage_field_rate_param, FieldType.AMOUNT, "", CalcPrefs.rateParam),
            Field(KEY_YEARS, R.string.mortgage_field_years, FieldType.SELECT, "", CalcPrefs.loanYears.toDouble(),
                LOAN_YEARS.map { SelectOption(it.toDouble(), "$it 年") }),
            Field(KEY_FIRST_MONTH, R.string.mortgage_field_first_month, FieldType.SELECT, "",
                CalcPrefs.firstPaymentMonth.toDouble(),
                (1..12).map { SelectOption(it.toDouble(), "$it 月") }),
            Field(KEY_FUND_AMOUNT, R.string.mortgage_field_fund_amount, FieldType.AMOUNT, "元", CalcPrefs.fundAmount),
            Field(KEY_FUND_RATE, R.string.mortgage_field_fund_rate, FieldType.PERCENT, "%", 2.85),
        )
        specs.forEach { spec ->
            // Only the selector ints are in the bundle, so they are read back as ints.
            val saved = savedInstanceState?.takeIf { it.containsKey(spec.key) }?.getInt(spec.key)?.toDouble()
            val view = FormFieldView(requireContext()).apply {
                // Each edit first saves the value to CalcPrefs, then lets onFieldChanged update
                // mode state and recompute.
                setOnValueChanged { value ->
                    persist(spec.key, value)
                    onFieldChanged(spec.key)
                }
                bind(
                    FieldSpec(spec.key, spec.labelRes, spec.type, "0", spec.default, spec.options, spec.suffix),
                    saved ?: spec.default,
                )
            }
            container.addView(view, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            fields[spec.key] = view
        }
    }

    private fun onFieldChanged(key: String) {
        when (key) {
            KEY_CALC_MODE -> {
                // Select values arrive as Double, so toInt recovers the constant; a missing field
                // falls back to amount mode.
                calcMode = fields[KEY_CALC_MODE]?.value()?.toInt() ?: MODE_BY_AMOUNT
                applyCalcMode()
            }
            KEY_RATE_ALGO -> {
                rateAlgorithm = fields[KEY_RATE_ALGO]?.value()?.toInt() ?: RATE_LPR_BASE
                applyRateAlgorithm()
            }
        }
        // Runs for every key, including plain amount edits that need no visibility change.
        refresh()
    }

    /** 组合贷款才显示公积金字段；公积金贷款默认利率 2.85%，其余 3.5%。 */
    private fun applyLoanType() {
        val showFund = loanType == TYPE_COMBINED
        fields[KEY_FUND_AMOUNT]?.visibility = visibleIf(showFund)
        fields[KEY_FUND_RATE]?.visibility = visibleIf(showFund)
        // 切换默认利率（公积金→2.85%，其余→3.5%），不触发回调
        val rate = fields[KEY_RATE]
        // Because the change is silent, a loan-type switch replaces any typed rate without calling
        // persist or onFieldChanged. Callers refresh on their own afterwards.
        if (loanType == TYPE_FUND) rate?.setValueSilent(2.85) else rate?.setValueSilent(3.5)
        // The note always shows both defaults, whichever loan type is active.
        rateNote.text = getString(R.string.mortgage_rate_note, plain(3.5), plain(2.85))
    }

    private fun applyCalcMode() {
        // There are only two modes, so exactly one group is visible: either the loan amount alone,
        // or house price, area and down payment together.
        val byAmount = calcMode == MODE_BY_AMOUNT
        fields[KEY_LOAN_AMOUNT]?.visibility = visibleIf(byAmount)
        fields[KEY_HOUSE_PRICE]?.visibility = visibleIf(calcMode == MODE_BY_HOUSE)
        fields[KEY_AREA]?.visibility = visibleIf(calcMode == MODE_BY_HOUSE)
        fields[KEY_DOWN_PAY]?.visibility = visibleIf(calcMode == MODE_BY_HOUSE)
    }

    /** 利率算法：LPR 基准→显式利率；折扣/点差→只填参数（利率框隐藏且只读） */
    private fun applyRateAlgorithm() {
        val byLpr = rateAlgorithm == RATE_LPR_BASE
        fields[KEY_RATE]?.visibility = visibleIf(byLpr)
        fields[KEY_RATE_PARAM]?.visibility = visibleIf(!byLpr)
        // 非 LPR 算法时利率框只读
        fields[KEY_RATE]?.setInputEnabled(byLpr)
        // Under LPR the parameter field is hidden, so the spread hint it gets in that branch is
        // not seen.
        fields[KEY_RATE_PARAM]?.setHint(
            if (rateAlgorithm == RATE_DISCOUNT) getString(R.string.mortgage_param_discount_hint)
            else getString(R.string.mortgage_param_spread_hint))
    }

    private fun bindSegment(root: View) {
        // The index handed back is stored as loanType without mapping.
        root.findViewById<SegmentedView>(R.id.segment_loan_type).setItems(
            listOf(
                getString(R.string.mortgage_segment_commercial),
                getString(R.string.mortgage_segment_fund),
                getString(R.string.mortgage_segment_combined),
            ), loanType,
        ) { index ->
            loanType = index
            applyLoanType()
            refresh()
        }
    }

    private fun bindActions(root: View) {
        // One listener is shared by both the entry row and its action text.
        val goSocial = View.OnClickListener {
            startActivity(CalculatorActivity.intent(requireContext(), "social_insurance"))
        }
        root.findViewById<View>(R.id.ll_social_entry).setOnClickListener(goSocial)
        root.findViewById<TextView>(R.id.tv_social_action).setOnClickListener(goSocial)
        equalPaymentCard.setOnClickListener { selectMethod(RepaymentMethod.EQUAL_PAYMENT) }
        equalPrincipalCard.setOnClickListener { selectMethod(RepaymentMethod.EQUAL_PRINCIPAL) }
        scheduleButton.setOnClickListener {
            // buildInput runs at tap time, so the schedule uses the current field values. The
            // Boolean tells the detail screen whether equal payment is the selected method.
            startActivity(MortgageDetailActivity.intent(requireContext(), buildInput(), currentMethod == RepaymentMethod.EQUAL_PAYMENT))
        }
    }

    private fun selectMethod(method: RepaymentMethod) {
        // Re-tapping the selected card does nothing; otherwise refresh redraws both strokes.
        if (currentMethod == method) return
        currentMethod = method
        refresh()
    }

    /**
     * A key absent from fields, for example before buildForm runs, yields 0.0.
     */
    private fun value(key: String): Double = fields[key]?.value() ?: 0.0

    /** 按揭额：按揭额模式直接取，按房价模式由房价、面积与首付比例推算 */
    private fun loanAmount(): Double {
        if (calcMode == MODE_BY_HOUSE) {
            // In this mode the loan-amount field is ignored even if it holds a value.
            return MortgageCalculator.loanFromHousePrice(value(KEY_HOUSE_PRICE), value(KEY_AREA), value(KEY_DOWN_PAY))
        }
        return value(KEY_LOAN_AMOUNT)
    }

    /** 有效利率：公积金固定 2.85；其余取显式利率（非正时用 3.5）；折扣/点差再按参数换算 */
    private fun effectiveRate(): Double {
        // Example: a commercial loan with the rate field at 0 gives a base of 3.5. A fund loan
        // gives 2.85 whatever the rate field shows.
        val base = when (loanType) {
            TYPE_FUND -> 2.85
            else -> value(KEY_RATE).takeIf { it > 0 } ?: 3.5
        }
        if (rateAlgorithm == RATE_LPR_BASE) return base
        // Any value other than discount maps to SPREAD.
        val algo = if (rateAlgorithm == RATE_DISCOUNT) RateAlgorithm.DISCOUNT else RateAlgorithm.SPREAD
        return MortgageCalculator.resolveRate(base, algo, value(KEY_RATE_PARAM))
    }

    private fun buildInput(): MortgageInput {
        val total = loanAmount()
        // Example: a combined loan with a total of 1,000,000 and a fund entry of 1,200,000 gives a
        // fund part of 1,000,000, and a negative entry gives 0. A fund-type loan puts the whole
        // total in the fund part.
        val fundAmount = when (loanType) {
            TYPE_FUND -> total
            TYPE_COMBINED -> value(KEY_FUND_AMOUNT).coerceIn(0.0, total)
            else -> 0.0
        }
        // fundRate is read from its field for every loan type, even when that field is hidden.
        return MortgageInput(
            loanAmount = total, annualRate = effectiveRate(), years = years(),
            fundAmount = fundAmount, fundRate = value(KEY_FUND_RATE),
            firstPaymentMonth = value(KEY_FIRST_MONTH).toInt(),
        )
    }

    // The select value is the year count itself, one of LOAN_YEARS.
    private fun years() = value(KEY_YEARS).toInt()

    private fun calculate(method: RepaymentMethod): MortgageResult {
        val input = buildInput()
        // Only the combined path receives the whole input, including the fund split and first
        // payment month; the other types pass only total, rate and years.
        return if (loanType == TYPE_COMBINED)
            MortgageCalculator.calculateCombined(input, method)
        else
            MortgageCalculator.calculateLoan(input.loanAmount, input.annualRate, input.years, method)
    }

    private fun refresh() {
        // Listeners can call this when no view exists, and the cards it writes to belong to the
        // view.
        if (view == null) return
        // Both methods are always computed so that both cards stay filled; currentMethod only
        // decides the stroke.
        val equal = calculate(RepaymentMethod.EQUAL_PAYMENT)
        val principal = calculate(RepaymentMethod.EQUAL_PRINCIPAL)
        ResultRenderer.render(equalPaymentCard, rows(equal, true))
        ResultRenderer.render(equalPrincipalCard, rows(principal, false))
        applySelectedStroke(equalPaymentCard, currentMethod == RepaymentMethod.EQUAL_PAYMENT)
        applySelectedStroke(equalPrincipalCard, currentMethod == RepaymentMethod.EQUAL_PRINCIPAL)
        // The second format argument is always the fixed 3.5.
        effectiveRateView.text = getString(R.string.mortgage_effective_rate,
            percentValue(effectiveRate()), percentValue(3.5))
        scheduleButton.enableCardRipple()
    }

    private fun applySelectedStroke(card: LinearLayout, selected: Boolean) {
        // An unselected card gets a transparent background, which replaces the selected drawable.
        card.setBackgroundResource(if (selected) R.drawable.bg_card_selected else android.R.color.transparent)
        card.isSelected = selected
    }

    private fun rows(r: MortgageResult, isEqualPayment: Boolean) = buildList {
        add(ResultRow(getString(R.string.mortgage_row_monthly), fmt(r.monthlyPayment), RowStyle.HIGHLIGHT))
        // Only the equal-principal card shows a last-payment row, taken from the final schedule
        // entry; an empty schedule skips the row.
        if (!isEqualPayment) r.schedule.lastOrNull()?.let { add(ResultRow(getString(R.string.mortgage_row_last_payment), fmt(it.payment))) }
        add(ResultRow(getString(R.string.mortgage_row_total_interest), fmt(r.totalInterest)))
        add(ResultRow(getString(R.string.mortgage_row_total_payment), fmt(r.totalPayment)))
        // Interest of 500,000 on a 1,000,000 loan gives 0.5, which percentRatio turns into 50
        // before formatting. A loan amount of 0 or less shows 0 instead of dividing.
        add(ResultRow(getString(R.string.mortgage_row_ratio), percentRatio(if (r.loanAmount > 0) r.totalInterest / r.loanAmount else 0.0)))
    }

    private fun persist(key: String, value: Double) {
        // Only these eight keys are stored; calc mode, rate algorithm, rate and fund rate fall
        // through unchanged.
        when (key) {
            KEY_LOAN_AMOUNT -> CalcPrefs.loanAmount = value
            KEY_YEARS -> CalcPrefs.loanYears = value.toInt()
            KEY_HOUSE_PRICE -> CalcPrefs.housePrice = value
            KEY_AREA -> CalcPrefs.houseArea = value
            KEY_DOWN_PAY -> CalcPrefs.downPaymentRatio = value
            KEY_RATE_PARAM -> CalcPrefs.rateParam = value
            KEY_FUND_AMOUNT -> CalcPrefs.fundAmount = value
            KEY_FIRST_MONTH -> CalcPrefs.firstPaymentMonth = value.toInt()
        }
    }

    private fun fmt(value: Double) = "¥${Money.format(value)}"
    private fun percentValue(rate: Double) = "${Money.format(rate)}%"
    /**
     * percentRatio takes a fraction and scales it by 100, while percentValue takes a number
     * already in percent.
     */
    private fun percentRatio(ratio: Double) = "${Money.format(100 * ratio)}%"
    private fun plain(value: Double) = Money.format(value)
    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    /**
     * Holds each field's suffix and options until buildForm turns it into a FieldSpec; non-select
     * fields keep an empty options list.
     */
    private class Field(
        val key: String, val labelRes: Int, val type: FieldType, val suffix: String,
        val default: Double, val options: List<SelectOption> = emptyList(),
    )

    companion object {
        /**
         * The calc-mode and rate-algo keys serve as both bundle keys and field keys, which is why
         * buildForm finds their saved ints under the field key.
         */
        private const val KEY_LOAN_TYPE = "loan_type"
        private const val KEY_CALC_MODE = "calc_mode"
        private const val KEY_RATE_ALGO = "rate_algo"
        private const val KEY_LOAN_AMOUNT = "loan_amount"
        private const val KEY_HOUSE_PRICE = "house_price"
        private const val KEY_AREA = "area"
        private const val KEY_DOWN_PAY = "down_payment"
        private const val KEY_RATE = "rate"
        private const val KEY_RATE_PARAM = "rate_param"
        private const val KEY_YEARS = "years"
        private const val KEY_FIRST_MONTH = "first_month"
        private const val KEY_FUND_AMOUNT = "fund_amount"
        private const val KEY_FUND_RATE = "fund_rate"
        private const val TYPE_COMMERCIAL = 0
        private const val TYPE_FUND = 1
        private const val TYPE_COMBINED = 2
        private const val MODE_BY_AMOUNT = 0
        private const val MODE_BY_HOUSE = 1
        private const val RATE_LPR_BASE = 0
        private const val RATE_DISCOUNT = 1
        private const val RATE_SPREAD = 2
        /**
         * Each entry is both the stored select value and the number shown in its label.
         */
        private val LOAN_YEARS = listOf(5, 10, 15, 20, 25, 30)
    }
}
