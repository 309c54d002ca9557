/*
 * Robolectric tests that drive MainActivity's toolbox tab end to end. Each test opens the tab,
 * taps a tool row by title, starts CalculatorActivity with the intent that tap produced, types
 * into fields by position and reads back the result panel. value picks the first result row with a
 * matching label, so the expectations are tied to labels rather than row positions. Besides each
 * tool's own result, the tests cover recomputing after an edit, a zero-rate loan, the rent
 * withdrawal cap, search filtering, saving to history and an unknown tool id.
 */
package com.mirotro.taxcalc.calc

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToolboxCalculatorTest {

    /** MainActivity → toolbox tab; returns the tab's view. */
    private fun toolboxTab(): View {
        // setup runs the activity through its start lifecycle, so the tab buttons exist before the
        // click.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_toolbox).performClick()
        // Idling the main looper runs the pending work of the tab switch so the fragment's view
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        // Looks up the fragment by the tag tag_toolbox; the !! fails the test if no fragment has
        // that tag.
        return main.supportFragmentManager.findFragmentByTag("tag_toolbox")!!.requireView()
    }

    /** Taps the row titled [title] and starts the calculator with the intent the tap sent. */
    private fun openFrom(tab: View, title: String): CalculatorActivity {
        val list = tab.findViewById<LinearLayout>(R.id.list_container)
        // first throws if no row has this title, which fails the test.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_title).text == title }
        row.performClick()
        // In Robolectric the row click only records the intent, so the calculator is built from it
        // separately.
        val started = shadowOf(tab.context as Activity).nextStartedActivity
        return Robolectric.buildActivity(CalculatorActivity::class.java, started).setup().get()
    }

    /**
     * Setting the text fires the field's TextWatcher, just as typing would.
     */
    private fun type(field: View, text: String) = field.findViewById<EditText>(R.id.field_input).setText(text)

    /** The result panel as (label, value) pairs, dividers skipped. */
    private fun rows(calc: CalculatorActivity): List<Pair<String, String>> {
        val box = calc.findViewById<LinearLayout>(R.id.result_container)
        // filterIsInstance drops children that are not LinearLayouts, such as dividers. Each row
        // is expected to hold its label and value in its first two children.
        return (0 until box.childCount).map { box.getChildAt(it) }.filterIsInstance<LinearLayout>().map {
            (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString()
        }
    }

    /**
     * first throws when no row has the label.
     */
    private fun value(calc: CalculatorActivity, label: String) = rows(calc).first { it.first == label }.second

    @Test
    fun everyToolOpensFromToolboxAndShowsItsResult() {
        // title, typed into the first field (null: defaults), row label, hand-checked value
        val cases = listOf(
            listOf("劳务报酬个税", "3000", "本次应预扣税额", "¥440.00"), // (3000-800)×20%
            listOf("稿酬所得个税", "5000", "本次应预扣税额", "¥560.00"), // 5000×80%×70%×20%
            listOf("特许权使用费个税", "4000", "本次应预扣税额", "¥640.00"), // (4000-800)×20%
            listOf("偶然所得个税", "10000", "应缴税额", "¥2,000.00"),
            listOf("股息红利个税", "20000", "应缴税额", "¥4,000.00"),
            listOf("经营所得个税", null, "应缴税额", "¥29,500.00"), // 200000×20%-10500
            listOf("金额大写转换", "1000005", "人民币大写", "壹佰万零伍元整"),
            listOf("退休年龄计算", null, "法定退休年月", "2043 年 1 月"), // 1980-01 man: 60 + 36 months
            listOf("养老金估算", null, "估算月养老金", "¥2,400.00"), // 8000×30 years×1%
            listOf("社保公积金测算", "15000", "个人每月缴纳合计", "¥3,375.00"), // Beijing 8+2+0.5+12%
            listOf("税后反推税前", null, "对应税前月薪", "¥18,000.00"), // 18000-2000-(10000×10%) = 15000
            listOf("个税税率表", null, "10.0% 档", "超过 ¥36,000.00 至 ¥144,000.00 ｜ 速算扣除 ¥2,520.00"),
            listOf("存款利息计算", null, "到期本息合计", "¥102,600.00"), // 100000×2.6%
            listOf("车贷月供计算", null, "每月月供", "¥2,930.21"), // 100000 at 3.5%/12, 36 months
            listOf("公积金提取测算", null, "可提取总额", "¥24,000.00"), // Beijing rent 2000×12
            listOf("个税申报日历", null, "每月申报期", "每月 1 日至 15 日"),
        )
        // Both the row count and the count text must match the 16 cases listed above.
        val tab = toolboxTab()
        assertEquals(16, tab.findViewById<LinearLayout>(R.id.list_container).childCount)
        assertEquals("共 16 个工具", tab.findViewById<TextView>(R.id.tv_count).text.toString())
        // Every case reuses the same tab view and types into the first form field only; a null
        // input keeps the tool's defaults.
        cases.forEach { (title, input, label, expected) ->
            val calc = openFrom(tab, title!!)
            assertEquals(title, calc.findViewById<TextView>(R.id.toolbar).text.toString())
            val form = calc.findViewById<LinearLayout>(R.id.form_container)
            if (input != null) type(form.getChildAt(0), input)
            // Prints each tool's field texts and result rows, so the test output shows the inputs
            // behind a failed expectation.
            println("$title ${(0 until form.childCount).map { form.getChildAt(it).findViewById<EditText>(R.id.field_input).text }}: ${rows(calc)}")
            // The title is passed as the assertion message, so a failure names the tool.
            assertEquals(title, expected, value(calc, label!!))
        }
    }

    @Test
    fun editingAFieldRecomputesTheResult() {
        val calc = openFrom(toolboxTab(), "劳务报酬个税")
        assertEquals("¥1,600.00", value(calc, "本次应预扣税额")) // default 10000: 8000×20%
        type(calc.findViewById<LinearLayout>(R.id.form_container).getChildAt(0), "30000")
        assertEquals("¥5,200.00", value(calc, "本次应预扣税额")) // 24000×30%-2000
    }

    @Test
    fun zeroRateCarLoanCostsNoInterest() {
        val calc = openFrom(toolboxTab(), "车贷月供计算")
        val form = calc.findViewById<LinearLayout>(R.id.form_container)
        // Principal 80000, rate 0 and 24 months go into the first three fields. With a zero rate,
        // the repayment total must equal the principal and the interest must be zero.
        listOf("80000", "0", "24").forEachIndexed { i, v -> type(form.getChildAt(i), v) }
        assertEquals(listOf("¥0.00", "¥80,000.00"), listOf(value(calc, "总利息"), value(calc, "还款总额")))
    }

    @Test
    fun rentWithdrawalIsTheLeastOfCityCapDepositAndBalance() {
        val calc = openFrom(toolboxTab(), "公积金提取测算")
        val form = calc.findViewById<LinearLayout>(R.id.form_container)
        // The third field is a SELECT, so clicking its box opens the option dialog that the next
        // line answers.
        form.getChildAt(2).findViewById<EditText>(R.id.field_input).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1) // 上海, cap 3,000
        // A rent of 500 is below the cap, so 500 is withdrawn each month and the total of 6000 is
        // twelve times that.
        type(form.getChildAt(1), "500")
        assertEquals(listOf("¥500.00", "¥6,000.00"), listOf(value(calc, "每月提取额度"), value(calc, "可提取总额")))
        // A rent above the cap is limited to 3000 a month.
        type(form.getChildAt(1), "9999")
        assertEquals("¥3,000.00", value(calc, "每月提取额度"))
    }

    @Test
    fun searchFiltersTheListAndClearRestoresIt() {
        val tab = toolboxTab()
        val search = tab.findViewById<EditText>(R.id.et_search)
        val count = tab.findViewById<TextView>(R.id.tv_count)
        val empty = tab.findViewById<TextView>(R.id.tv_empty)
        search.setText("复利") // only in the deposit tool's summary
        assertEquals("共 1 个工具", count.text.toString())
        val list = tab.findViewById<LinearLayout>(R.id.list_container)
        assertEquals("存款利息计算", list.getChildAt(0).findViewById<TextView>(R.id.tv_title).text.toString())
        // A query with no match sets the count to 0 and shows the empty message.
        search.setText("没有这个")
        assertEquals("共 0 个工具", count.text.toString())
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("没有找到匹配的工具", empty.text.toString())
        // Clear empties the search box, restores the full list and hides the empty message.
        tab.findViewById<View>(R.id.tv_clear).performClick()
        assertEquals("", search.text.toString())
        assertEquals("共 16 个工具", count.text.toString())
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun saveAddsAHistoryRecord() {
        val calc = openFrom(toolboxTab(), "劳务报酬个税")
        calc.findViewById<View>(R.id.btn_save).performClick()
        // single() fails unless the store holds exactly one record after the save.
        val record = HistoryStore.load().single()
        assertEquals("labor", record.toolId)
        assertEquals("劳务报酬个税", record.title)
        assertEquals("本次应预扣税额 ¥1,600.00", record.summary)
        // Only the income field is stored, under the key income, with its default of 10000.
        assertEquals(mapOf("income" to 10000.0), record.params)
        assertEquals("已保存到历史记录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownToolIdShowsToastAndCloses() {
        // Built from CalculatorActivity.intent with an id that no tool has; the screen is expected
        // to show a toast and finish during setup.
        val calc = Robolectric.buildActivity(
            CalculatorActivity::class.java,
            CalculatorActivity.intent(RuntimeEnvironment.getApplication(), "no_such_tool"),
        ).setup().get()
        assertEquals("未找到该工具", ShadowToast.getTextOfLatestToast())
        assertTrue(calc.isFinishing)
    }
}
