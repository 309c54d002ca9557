/*
 * Lets the user pick a city from SocialInsuranceCalculator.PROFILES, stores its name in
 * CalcPrefs.cityName, and shows the personal social insurance and housing fund amounts that the
 * stored monthly salary would give in that city. The city is kept only as a name, and cityIndex
 * maps it back to a profile position on every call, so render always reads the current preference
 * rather than a cached index. A picked option, a confirmed reset and the first onCreate each end
 * in render, which redraws the whole result panel.
 */
package com.mirotro.taxcalc.ui.prefs

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SocialInsuranceCalculator
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.ResultRow
import com.mirotro.taxcalc.tool.RowStyle
import com.mirotro.taxcalc.tool.SelectOption
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.tool.ToolRegistry.yuan
import com.mirotro.taxcalc.ui.calc.ResultRenderer
import com.mirotro.taxcalc.ui.main.addFormField
import com.mirotro.taxcalc.ui.widget.FormFieldView
import com.mirotro.taxcalc.util.SystemBars

/**
 * 计算偏好：选择城市（存入 [CalcPrefs.cityName]），按已存月薪估算该城市社保与公积金个人部分；
 * 可在确认后恢复全部默认值。
 */
class CalcPrefsActivity : AppCompatActivity() {

    /**
     * Option values in the city selector are positions in this list, so its order is what ties a
     * SELECT value to a profile.
     */
    private val profiles = SocialInsuranceCalculator.PROFILES
    private lateinit var cityField: FormFieldView
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_calc_prefs)
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)
        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }
        content = findViewById(R.id.content_container)

        // Each option carries its profile's index as a Double, and the initial selection comes
        // from the stored city name.
        cityField = findViewById<LinearLayout>(R.id.form_container).addFormField(
            R.string.field_city, FieldType.SELECT, cityIndex(), "",
            profiles.mapIndexed { i, p -> SelectOption(i.toDouble(), p.cityName) },
        )
        // The Double index is truncated back to a list position. The name is saved before render
        // because render derives the profile from CalcPrefs, not from this index.
        cityField.setOnValueChanged { index ->
            CalcPrefs.cityName = profiles[index.toInt()].cityName
            render()
        }

        findViewById<View>(R.id.btn_reset).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.prefs_reset_confirm)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    CalcPrefs.reset()
                    Toast.makeText(this, R.string.prefs_reset_done, Toast.LENGTH_SHORT).show()
                    // setValueSilent moves the field to the restored city without firing the
                    // change listener. Firing it would write a city name again, and when the
                    // default name is in no profile, cityIndex gives 0, so the first city would
                    // overwrite the reset value.
                    cityField.setValueSilent(cityIndex())
                    render()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
        // First draw uses whatever salary and city are already stored.
        render()
    }

    /** 已存城市在档案中的位置；不在档案中时按第一个城市。 */
    private fun cityIndex(): Double =
        profiles.indexOfFirst { it.cityName == CalcPrefs.cityName }.coerceAtLeast(0).toDouble()

    private fun render() {
        // cityIndex falls back to 0, so an unknown stored name shows the first profile's figures
        // instead of failing.
        val profile = profiles[cityIndex().toInt()]
        val salary = CalcPrefs.monthlySalary
        // The city's personal housing fund rate is used both for the second calculation and for
        // the percent shown in the fund row's label.
        val rate = profile.housingFund.personal
        // 社保 = 不含公积金的个人合计；公积金 = 两者之差
        val social = SocialInsuranceCalculator.calculate(salary, profile, 0.0).personalTotal
        // Money.round is applied to the difference itself. For example, totals of 3375 at the city
        // rate and 1575 at rate 0.0 give a fund row of 1800.
        val fund = Money.round(SocialInsuranceCalculator.calculate(salary, profile, rate).personalTotal - social)
        // The rows are the city's contribution base range, the highlighted social estimate, and
        // the fund amount labelled with its rate, followed by two caption rows with empty labels;
        // the first caption is formatted with the stored salary.
        ResultRenderer.render(
            content,
            listOf(
                ResultRow(getString(R.string.prefs_row_city_base), "${yuan(profile.baseLower)} – ${yuan(profile.baseUpper)}"),
                ResultRow(getString(R.string.prefs_row_social_est), yuan(social), RowStyle.HIGHLIGHT),
                ResultRow(getString(R.string.prefs_row_fund_personal, ToolRegistry.percent(rate)), yuan(fund)),
                ResultRow("", getString(R.string.prefs_row_social_note, Money.format(salary)), RowStyle.CAPTION),
                ResultRow("", getString(R.string.prefs_row_disclaimer), RowStyle.CAPTION),
            ),
        )
    }
}
