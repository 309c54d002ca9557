/*
 * Robolectric tests that drive the quick-salary tab of MainActivity into the deduction and
 * city-preset screens, edit those screens, and check the tab's tax figure after coming back.
 * Robolectric only records the intents an activity starts, so open() takes the intent the tab
 * asked for and builds that screen itself. backToMain() pauses and resumes the one shared main
 * activity, then idles, so the tab can pick up what the screen saved in CalcPrefs. Work posted to
 * the main looper only runs when idle() is called, so helpers call it after taps that post.
 */
package com.mirotro.taxcalc.deduction

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.tax.DeductionInput
import com.mirotro.taxcalc.ui.deduction.DeductionActivity
import com.mirotro.taxcalc.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The deduction and preference screens, opened from the quick-salary tab. */
@RunWith(RobolectricTestRunner::class)
class DeductionPrefsScreensTest {

    /**
     * Built on first use, so a test can write CalcPrefs before touching `main` and have the
     * activity start from those values.
     */
    private val mainController by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val main get() = mainController.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps [buttonId] on the quick tab and starts the screen it asked for. */
    private fun open(buttonId: Int): Activity {
        main.findViewById<View>(buttonId).performClick()
        // Takes the intent off Robolectric's queue of started activities, so each tap is read
        // exactly once.
        val intent = shadowOf(main).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // Passing the intent keeps its extras; setup() takes the screen through create, start and
        // resume.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun backToMain() {
        // The pause and resume pair lets anything the tab refreshes on resume run against the
        // values the other screen saved.
        mainController.pause().resume()
        idle()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Collects the non-empty texts of every TextView under the view, depth first. Visibility is
     * not checked, so hidden rows are included.
     */
    private fun shown(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The deduction items are children of items_container in screen order. Index 0 takes a child
     * count and index 6 takes a medical amount.
     */
    private fun card(a: Activity, index: Int) =
        a.findViewById<LinearLayout>(R.id.items_container).getChildAt(index)

    /**
     * Tapping the field opens a list dialog. performItemClick needs a row view, so one is built
     * from the list's own adapter.
     */
    private fun pick(field: View, index: Int) {
        field.findViewById<EditText>(R.id.field_input).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    @Test
    fun savingOneChildSetsQuickTabSpecialAndHalvesTax() {
        // Baseline with the starting prefs: ¥120 at 3% means 4,000 taxable a month.
        assertEquals("¥120.00", text(main, R.id.tv_tax))
        val screen = open(R.id.btn_quick_deduction)
        card(screen, 0).findViewById<EditText>(R.id.field_input).setText("1")
        println(shown(screen.findViewById(R.id.scroll_content)))
        // One child gives ¥2,000 a month, which is 12 × 2,000 = ¥24,000 a year.
        assertEquals("小计：每月 ¥2,000.00，全年 ¥24,000.00", card(screen, 0).findViewById<TextView>(R.id.tv_item_subtotal).text)
        assertEquals(7, screen.findViewById<LinearLayout>(R.id.items_container).childCount)

        // Sync shows the toast and closes the screen.
        screen.findViewById<View>(R.id.btn_sync).performClick()
        assertEquals("已同步到首页的专项附加扣除", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        backToMain()
        // The third monthly field on the quick tab holds the special deduction.
        val special = main.findViewById<LinearLayout>(R.id.monthly_container).getChildAt(2)
        assertEquals("2000", special.findViewById<EditText>(R.id.field_input).text.toString())
        // The 2,000 deduction drops taxable from 4,000 to 2,000, and 2,000 × 3% = ¥60.
        assertEquals("¥60.00", text(main, R.id.tv_tax))
    }

    @Test
    fun medicalCountsInAnnualTotalOnly() {
        val screen = open(R.id.btn_quick_deduction) as DeductionActivity
        // Typing 25,000 into the medical card gives a ¥10,000 subtotal.
        card(screen, 6).findViewById<EditText>(R.id.field_input).setText("25000")
        val totals = shown(screen.findViewById(R.id.total_container))
        println(totals)
        assertEquals("小计：全年 ¥10,000.00（仅年度扣除）", card(screen, 6).findViewById<TextView>(R.id.tv_item_subtotal).text)
        // The medical amount adds nothing to the monthly total and appears only in the annual and
        // annual-only totals.
        assertEquals(listOf("每月合计", "¥0.00", "全年合计", "¥10,000.00", "其中仅年度扣除", "¥10,000.00"), totals.take(6))
    }

    @Test
    fun choosingCityShowsOnQuickTab() {
        val screen = open(R.id.btn_edit_city_preset)
        // Item 1 of the city list is 上海. Picking it writes CalcPrefs.cityName straight away.
        pick(screen.findViewById<LinearLayout>(R.id.form_container).getChildAt(0), 1)
        val rows = shown(screen.findViewById(R.id.content_container))
        println(rows)
        assertEquals("上海", CalcPrefs.cityName)
        // The rows are passed as the failure message, so a miss prints what the screen did show.
        assertTrue(rows.toString(), rows.contains("¥7,310.00 – ¥36,549.00"))
        backToMain()
        assertTrue(text(main, R.id.tv_city_preset_value).contains("上海"))
    }

    @Test
    fun resetAfterConfirmRestoresFirstValues() {
        // These prefs are written before `main` is first read, so the lazily built activity starts
        // with 上海 and one child.
        CalcPrefs.cityName = "上海"
        CalcPrefs.saveDeductionInput(DeductionInput(childCount = 1))
        assertEquals("¥60.00", text(main, R.id.tv_tax))
        val screen = open(R.id.btn_edit_city_preset)
        screen.findViewById<View>(R.id.btn_reset).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println(dialog.findViewById<TextView>(android.R.id.message)?.text)
        // The reset only runs after the dialog's positive button is pressed. idle() lets the
        // posted work and the toast happen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("已恢复默认设置", ShadowToast.getTextOfLatestToast())
        // The first field returns to 北京.
        assertEquals("北京", screen.findViewById<LinearLayout>(R.id.form_container)
            .getChildAt(0).findViewById<EditText>(R.id.field_input).text.toString())
        backToMain()
        assertTrue(text(main, R.id.tv_city_preset_value).contains("北京"))
        // Tax goes back to ¥120, so the reset also cleared the saved child deduction.
        assertEquals("¥120.00", text(main, R.id.tv_tax))
    }
}
