/*
 * Edits the seven special additional deductions. onCreate inflates one card per DeductionKind,
 * pre-fills its inputs from CalcPrefs.loadDeductionInput and wires every field to refresh. refresh
 * builds a DeductionInput through currentInput, runs DeductionCalculator, updates each card's
 * subtotal and renders the monthly, annual and annual-only totals. The sync button saves the same
 * input back to CalcPrefs and closes the page. The field properties are assigned only inside the
 * card loop, so listeners and refresh must run after it.
 */
package com.mirotro.taxcalc.ui.deduction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.tax.DeductionCalculator
import com.mirotro.taxcalc.tax.DeductionInput
import com.mirotro.taxcalc.tax.DeductionKind
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.ResultRow
import com.mirotro.taxcalc.tool.RowStyle
import com.mirotro.taxcalc.tool.SelectOption
import com.mirotro.taxcalc.tool.ToolRegistry.yuan
import com.mirotro.taxcalc.ui.calc.ResultRenderer
import com.mirotro.taxcalc.ui.main.addFormField
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.util.SystemBars

/**
 * 专项附加扣除：七项各一张卡片（名称、标准、输入、小计），底部为月/年合计。
 * 保存后写入 [CalcPrefs]，首页返回时读取月合计。
 */
class DeductionActivity : AppCompatActivity() {

    /**
     * Input views, one per deduction. Elderly has two: the SELECT choice and the monthly share
     * amount.
     */
    private lateinit var child: FormFieldView
    private lateinit var continuing: FormFieldView
    private lateinit var elderly: FormFieldView
    private lateinit var elderlyShare: FormFieldView
    private lateinit var infant: FormFieldView
    private lateinit var loan: FormFieldView
    private lateinit var rent: FormFieldView
    private lateinit var medical: FormFieldView
    /**
     * Subtotal text view of each card, keyed by kind and filled while the cards are inflated.
     */
    private val subtotals = mutableMapOf<DeductionKind, TextView>()
    private lateinit var totalContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_deduction)
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)
        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }
        totalContainer = findViewById(R.id.total_container)

        val saved = CalcPrefs.loadDeductionInput()
        val items = findViewById<LinearLayout>(R.id.items_container)
        // getValue throws for a kind missing from NAMES or STANDARDS, so both maps must list every
        // DeductionKind.
        DeductionKind.values().forEach { kind ->
            val card = LayoutInflater.from(this).inflate(R.layout.view_deduction_item, items, false)
            items.addView(card)
            card.findViewById<TextView>(R.id.tv_item_name).setText(NAMES.getValue(kind))
            card.findViewById<TextView>(R.id.tv_item_standard).setText(STANDARDS.getValue(kind))
            subtotals[kind] = card.findViewById(R.id.tv_item_subtotal)
            val fields = card.findViewById<LinearLayout>(R.id.extra_container)
            when (kind) {
                DeductionKind.CHILD -> child = fields.addFormField(
                    R.string.deduction_label_child_count, FieldType.INT, saved.childCount.toDouble(), "人",
                )
                DeductionKind.CONTINUING -> continuing = fields.addFormField(
                    R.string.deduction_label_continuing, FieldType.SELECT, saved.continuingEducation.toDouble(), "",
                    options("无", "学历（学位）继续教育", "职业资格证书"),
                )
                DeductionKind.ELDERLY -> {
                    elderly = fields.addFormField(
                        R.string.deduction_label_elderly, FieldType.SELECT, saved.elderly.toDouble(), "",
                        options("无", "独生子女", "非独生子女（分摊）"),
                    )
                    elderlyShare = fields.addFormField(
                        R.string.deduction_per_month, FieldType.AMOUNT, saved.elderlyShareMonthly,
                    )
                }
                DeductionKind.INFANT -> infant = fields.addFormField(
                    R.string.deduction_label_infant_count, FieldType.INT, saved.infantCount.toDouble(), "人",
                )
                // The loan switch stores 1.0 for yes and 0.0 for no. currentInput turns only
                // exactly 1.0 back into true.
                DeductionKind.LOAN -> loan = fields.addFormField(
                    R.string.deduction_label_loan, FieldType.SELECT, if (saved.housingLoan) 1.0 else 0.0, "",
                    options("否", "是"),
                )
                // Rent tiers are indexes 0 to 3 in the order listed, so the saved rentTier must
                // use the same order.
                DeductionKind.RENT -> rent = fields.addFormField(
                    R.string.deduction_label_rent, FieldType.SELECT, saved.rentTier.toDouble(), "",
                    options("无", "直辖市、省会等（1,500元）", "人口超100万城市（1,100元）", "其他城市（800元）"),
                )
                DeductionKind.MEDICAL -> medical = fields.addFormField(
                    R.string.deduction_label_medical, FieldType.AMOUNT, saved.medicalExpense,
                )
            }
        }
        // Listeners are attached only after every field exists, so no change can reach refresh
        // while a field is unassigned.
        listOf(child, continuing, elderly, elderlyShare, infant, loan, rent, medical).forEach {
            it.setOnValueChanged { refresh() }
        }

        findViewById<View>(R.id.btn_sync).setOnClickListener {
            CalcPrefs.saveDeductionInput(currentInput())
            Toast.makeText(this, R.string.deduction_synced, Toast.LENGTH_SHORT).show()
            finish()
        }
        refresh()
    }

    /**
     * Converts the form back into a DeductionInput. INT and SELECT values are truncated with
     * toInt, so 2.0 gives 2.
     */
    private fun currentInput() = DeductionInput(
        childCount = child.value().toInt(),
        continuingEducation = continuing.value().toInt(),
        elderly = elderly.value().toInt(),
        elderlyShareMonthly = elderlyShare.value(),
        infantCount = infant.value().toInt(),
        housingLoan = loan.value() == 1.0,
        rentTier = rent.value().toInt(),
        medicalExpense = medical.value(),
    )

    private fun refresh() {
        val result = DeductionCalculator.calculate(currentInput())
        result.items.forEach { item ->
            subtotals[item.kind]?.text = if (item.kind == DeductionKind.MEDICAL) {
                getString(R.string.deduction_subtotal_annual, Money.format(item.annual))
            } else {
                getString(R.string.deduction_subtotal_monthly, Money.format(item.monthly), Money.format(item.annual))
            }
        }
        // 仅按年扣除的部分：大病医疗与职业资格证书等，即全年合计超出 12 个月月合计的部分
        val annualOnly = Money.round(result.annualTotal - result.monthlyTotal * 12)
        ResultRenderer.render(
            totalContainer,
            listOf(
                ResultRow(getString(R.string.deduction_total_monthly), yuan(result.monthlyTotal), RowStyle.HIGHLIGHT),
                ResultRow(getString(R.string.deduction_total_annual), yuan(result.annualTotal)),
                ResultRow(getString(R.string.deduction_total_annual_only), yuan(annualOnly)),
                ResultRow("", getString(R.string.deduction_total_note), RowStyle.CAPTION),
            ),
        )
    }

    /**
     * Option values are positions starting at 0, so the two-item no/yes list yields 0.0 and 1.0.
     */
    private fun options(vararg labels: String) = labels.mapIndexed { i, label -> SelectOption(i.toDouble(), label) }

    private companion object {
        /**
         * Card title and standard-text resources for each kind, read with getValue.
         */
        val NAMES = mapOf(
            DeductionKind.CHILD to R.string.deduction_child,
            DeductionKind.CONTINUING to R.string.deduction_continuing,
            DeductionKind.ELDERLY to R.string.deduction_elderly,
            DeductionKind.INFANT to R.string.deduction_infant,
            DeductionKind.LOAN to R.string.deduction_loan,
            DeductionKind.RENT to R.string.deduction_rent,
            DeductionKind.MEDICAL to R.string.deduction_medical,
        )
        val STANDARDS = mapOf(
            DeductionKind.CHILD to R.string.deduction_standard_child,
            DeductionKind.CONTINUING to R.string.deduction_standard_continuing,
            DeductionKind.ELDERLY to R.string.deduction_standard_elderly,
            DeductionKind.INFANT to R.string.deduction_standard_infant,
            DeductionKind.LOAN to R.string.deduction_standard_loan,
            DeductionKind.RENT to R.string.deduction_standard_rent,
            DeductionKind.MEDICAL to R.string.deduction_standard_medical,
        )
    }
}
