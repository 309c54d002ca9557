/*
 * Compares taxing a year-end bonus on its own against merging it into comprehensive income.
 * onCreate builds five amount fields, and each value change calls refresh. refresh recomputes
 * through BonusCalculator, writes a recommendation line, fills the standalone and merged cards
 * through ResultRenderer and outlines the cheaper card. fields is the only state and must be
 * assigned before the first refresh.
 */
package com.mirotro.taxcalc.ui.bonus

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tax.BonusCalculator
import com.mirotro.taxcalc.tax.BonusInput
import com.mirotro.taxcalc.tax.MergeChoice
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

/** 年终奖：单独计税与并入综合所得计税的对比，每次输入后重算。 */
class AnnualBonusActivity : AppCompatActivity() {

    private lateinit var fields: List<FormFieldView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_bonus)
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)
        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }

        // Field order matches the BonusInput parameters; other income and social are full-year figures.
        val form = findViewById<LinearLayout>(R.id.form_container)
        // Each pair is a label and its starting value, so the page shows a full comparison as soon
        // as it opens.
        fields = listOf(
            R.string.field_bonus_amount to 36_000.0,
            R.string.field_other_income to 120_000.0,
            R.string.field_social_annual to 12_000.0,
            R.string.field_special_annual to 0.0,
            R.string.field_other_deduction to 0.0,
        ).map { (label, first) -> form.addFormField(label, FieldType.AMOUNT, first) }
        fields.forEach { it.setOnValueChanged { refresh() } }
        // The first call fills the cards before any edit.
        refresh()
    }

    private fun refresh() {
        // Values are read by position, so reordering the field list changes which BonusInput
        // parameter each number feeds.
        val v = fields.map { it.value() }
        val r = BonusCalculator.calculate(BonusInput(v[0], v[1], v[2], v[3], v[4]))
        val diff = r.mergedMinusStandalone
        // An exact zero difference shows the same-result text. Otherwise recommended picks the
        // message, and the amount is always the absolute difference.
        findViewById<TextView>(R.id.tv_recommend).text = when {
            diff == 0.0 -> getString(R.string.bonus_same_result)
            r.recommended == MergeChoice.MERGED -> getString(R.string.bonus_recommend_merged, yuan(abs(diff)))
            else -> getString(R.string.bonus_recommend_standalone, yuan(abs(diff)))
        }
        val standalone = findViewById<LinearLayout>(R.id.standalone_card)
        val merged = findViewById<LinearLayout>(R.id.merged_card)
        // The bracket rate is shown as a whole percentage, e.g. 0.1 becomes 10%.
        ResultRenderer.render(standalone, listOf(
            ResultRow(getString(R.string.bonus_standalone_tax), yuan(r.standaloneTax), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.bonus_standalone_net), yuan(r.standaloneNet)),
            ResultRow(getString(R.string.bonus_bracket_label), "${(r.standaloneBracket.rate * 100).roundToInt()}%"),
            ResultRow(getString(R.string.bonus_quick_deduction_label), yuan(r.standaloneBracket.quickDeduction)),
        ))
        // The sign is printed separately from yuan(abs(diff)), so a diff of -300 shows a minus
        // before the formatted 300 and uses the POSITIVE style.
        ResultRenderer.render(merged, listOf(
            ResultRow(getString(R.string.bonus_merged_tax), yuan(r.mergedTax), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.bonus_merged_net), yuan(r.mergedNet)),
            // Positive: merging costs more tax than taxing the bonus alone.
            ResultRow(
                getString(R.string.bonus_merged_diff_label),
                (if (diff > 0) "+" else if (diff < 0) "-" else "") + yuan(abs(diff)),
                if (diff > 0) RowStyle.NEGATIVE else if (diff < 0) RowStyle.POSITIVE else RowStyle.NORMAL,
            ),
        ))
        // The cheaper side gets the selected card outline; neither when both are equal.
        standalone.setBackgroundResource(if (diff > 0) R.drawable.bg_card_selected else R.drawable.bg_card)
        // A zero diff leaves both cards in the plain background.
        merged.setBackgroundResource(if (diff < 0) R.drawable.bg_card_selected else R.drawable.bg_card)
    }
}
