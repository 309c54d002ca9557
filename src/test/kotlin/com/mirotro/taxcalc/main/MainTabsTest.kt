/*
 * Robolectric tests of MainActivity's five bottom tabs, the history stores behind them, and the
 * compare screen. tab() taps a tab, idles so the fragment transaction commits, and returns that
 * fragment's view by tag. next() shortens the next started intent to a label such as
 * "CalculatorActivity:labor", or to the URI scheme when the intent has no component. Tests seed
 * HistoryStore and QuickCalcHistoryStore directly with save(), then switch tabs so the lists
 * reload. Texts are read with shownTexts, which skips anything not VISIBLE.
 */
package com.mirotro.taxcalc.main

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirotro.taxcalc.BuildConfig
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.CalcPrefs
import com.mirotro.taxcalc.store.HistoryRecord
import com.mirotro.taxcalc.store.HistoryStore
import com.mirotro.taxcalc.store.QuickCalcHistoryStore
import com.mirotro.taxcalc.ui.compare.RecentCompareActivity
import com.mirotro.taxcalc.ui.main.MainActivity
import com.mirotro.taxcalc.ui.main.QuickSalaryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The five tabs and the compare screen, driven from the launcher. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {

    /**
     * One activity per test, built on first use, so the stores can be seeded before the tabs first
     * load.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /**
     * The !! and requireView() end the test when the tab's fragment or its view is missing.
     */
    private fun tab(id: Int, tag: String): View {
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** The next started screen as "Class", "Class:toolId" or a URI scheme. */
    private fun next(): String = shadowOf(main).nextStartedActivity.let { i ->
        (i.component?.className?.substringAfterLast('.') ?: i.data!!.scheme) + (i.getStringExtra("tool_id")?.let { ":$it" } ?: "")
    }

    /**
     * Reads a TextView's text by id under this view.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Keeps only the children that have a tv_title, which drops dividers and other plain rows from
     * lists and menus.
     */
    private fun ViewGroup.items() = (0 until childCount).map { getChildAt(it) }.filter { it.findViewById<View>(R.id.tv_title) != null }

    /** One quick-tab save, written to both stores under one timestamp as the quick tab does. */
    private fun save(net: Double, at: Long) {
        // Gross is net plus 1,000, with social 1,000 and tax 0. A net of 8,000 gives a gross of
        // 9,000.
        QuickCalcHistoryStore.append(QuickCalcHistoryStore.Entry(net + 1000, 1000.0, 0.0, 0.0, net, at))
        // with() gives access to the fragment's companion KEY_ constants so the map uses the quick
        // tab's own keys.
        val params = with(QuickSalaryFragment) {
            mapOf(KEY_GROSS to net + 1000, KEY_SOCIAL to 1000.0, KEY_SPECIAL to 0.0, KEY_TAX to 0.0, KEY_NET to net, KEY_MONTHS to 12.0)
        }
        // The timestamp in the toolId gives each save its own record. HistoryStore keeps only one
        // record per toolId.
        HistoryStore.add(HistoryRecord(QuickSalaryFragment.TOOL_QUICK_PREFIX + at, "个税", "", at, params))
    }

    @Test
    fun startsOnQuickSalaryAndSwitchesThroughFiveTabs() {
        // The bar's labels, left to right.
        assertEquals(listOf("个税", "更多", "最近", "工具箱", "我的"), shownTexts(main.findViewById(R.id.bottom_nav_bar)))
        listOf(
            Triple(R.id.tab_tax, "tag_tax", "QuickSalaryFragment"),
            Triple(R.id.tab_income, "tag_income", "QuickMoreFragment"),
            Triple(R.id.tab_mortgage, "tag_mortgage", "RecentQuickFragment"),
            Triple(R.id.tab_toolbox, "tag_toolbox", "ToolboxFragment"),
            Triple(R.id.tab_mine, "tag_mine", "MineFragment"),
        ).forEach { (id, tag, name) ->
            tab(id, tag)
            // Exactly one fragment is visible: the tab just tapped. The others are hidden.
            assertEquals(listOf(name), main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName })
            println("$name: " + shownTexts(main.findViewById(R.id.fragment_container)).joinToString(" | "))
            assertTrue(main.findViewById<View>(id).isSelected)
        }
    }

    @Test
    fun quickSalaryGivesTaxAndNetAndSavesBothRecords() {
        // The mine tab is created first, so its view already exists when the save happens and can
        // be checked after it is shown again.
        val mine = tab(R.id.tab_mine, "tag_mine")
        val home = tab(R.id.tab_tax, "tag_tax")
        val fields = home.findViewById<ViewGroup>(R.id.monthly_container)
        // The three monthly fields are gross, social insurance and special deduction, in that
        // order.
        listOf("20000", "2000", "0").forEachIndexed { i, v -> fields.getChildAt(i).findViewById<EditText>(R.id.field_input).setText(v) }
        // month 1: 20000 - 5000 - 2000 = 13000 taxable, 3% -> 390
        assertEquals("¥390.00", home.text(R.id.tv_tax))
        // Net is 20,000 − 2,000 − 390 = 17,610.
        assertEquals("¥17,610.00", home.text(R.id.tv_net))

        home.findViewById<View>(R.id.tv_save_history).performClick()
        // single() fails unless the save added exactly one quick entry.
        val quick = QuickCalcHistoryStore.load().single()
        assertEquals(listOf(20000.0, 2000.0, 390.0, 17610.0), listOf(quick.gross, quick.social, quick.tax, quick.net))
        assertEquals("个税 ¥390.00 · 到手 ¥17,610.00", HistoryStore.load().single().summary)
        // The mine tab, shown again by hide/show, lists the new record.
        tab(R.id.tab_mine, "tag_mine")
        assertEquals(1, mine.findViewById<ViewGroup>(R.id.history_container).items().size)
    }

    @Test
    fun quickSalaryShowsCityTogglesHelpAndOpensItsFourScreens() {
        // The city is set before the tab is first built, so the tab reads 杭州 on creation.
        CalcPrefs.cityName = "杭州"
        val home = tab(R.id.tab_tax, "tag_tax")
        assertTrue(home.text(R.id.tv_city_preset_value).startsWith("杭州"))
        val help = home.findViewById<View>(R.id.tv_help_text)
        // Two taps on the toggle record the help text's visibility after each one. The leading
        // GONE is a constant, so only the two taps are checked.
        val shown = (1..2).map { home.findViewById<View>(R.id.tv_help_toggle).performClick(); help.visibility }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(View.GONE) + shown)
        val opened = listOf(R.id.btn_edit_city_preset, R.id.btn_quick_settlement, R.id.btn_quick_bonus, R.id.btn_quick_deduction)
            .map { home.findViewById<View>(it).performClick(); next() }
        assertEquals(listOf("CalcPrefsActivity", "SettlementActivity", "AnnualBonusActivity", "DeductionActivity"), opened)
    }

    @Test
    fun moreTabTilesOpenBonusLaborSettlementAndReverse() {
        val rows = tab(R.id.tab_income, "tag_income").findViewById<ViewGroup>(R.id.tiles_container)
        // Tiles are laid out in row groups. They are flattened row by row, left to right.
        val tiles = (0 until rows.childCount).flatMap { r -> (rows.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
        assertEquals(
            listOf("AnnualBonusActivity", "CalculatorActivity:labor", "SettlementActivity", "CalculatorActivity:reverse_salary"),
            tiles.map { it.performClick(); next() },
        )
    }

    @Test
    fun recentTabListsQuickRecordsNewestFirstOrEmptyText() {
        var recent = tab(R.id.tab_mortgage, "tag_mortgage")
        // With no records, the empty text shows and the count reads 0.
        assertEquals(View.VISIBLE, recent.findViewById<View>(R.id.tv_recent_empty).visibility)
        assertEquals("共 0 条记录", recent.text(R.id.tv_timeline_step_count))

        // The two saves are 90,000,000 ms apart, and the later one has the higher net.
        save(8000.0, 1_700_000_000_000)
        save(9500.0, 1_700_090_000_000)
        // Leaving the tab and coming back makes it reload from the stores.
        tab(R.id.tab_tax, "tag_tax")
        recent = tab(R.id.tab_mortgage, "tag_mortgage")
        assertEquals(View.GONE, recent.findViewById<View>(R.id.tv_recent_empty).visibility)
        assertEquals("共 2 条记录", recent.text(R.id.tv_timeline_step_count))
        assertTrue(recent.text(R.id.tv_timeline_step_latest).endsWith("¥9,500.00"))
        val cards = recent.findViewById<ViewGroup>(R.id.recent_list_container)
        // Only the first, newest card carries the 最新 mark.
        assertEquals(listOf(true, false), (0..1).map { "最新" in shownTexts(cards.getChildAt(it)) })
        // Each card's last visible text is its net amount.
        assertEquals(listOf("¥9,500.00", "¥8,000.00"), (0..1).map { shownTexts(cards.getChildAt(it)).last() })

        recent.findViewById<View>(R.id.btn_recent_compare).performClick()
        assertEquals("RecentCompareActivity", next())
    }

    @Test
    fun compareScreenNeedsTwoRecordsThenShowsPickersAndRows() {
        // Each call taps the compare button on the recent tab and builds the screen it started.
        // The screen therefore reads whatever the stores hold at that moment.
        fun open(): RecentCompareActivity {
            tab(R.id.tab_mortgage, "tag_mortgage").findViewById<View>(R.id.btn_recent_compare).performClick()
            return Robolectric.buildActivity(RecentCompareActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        }
        save(8000.0, 1_700_000_000_000)
        var cmp = open()
        // With a single record there is nothing to compare: the empty text shows and the A picker
        // is disabled.
        assertEquals(View.VISIBLE, cmp.findViewById<View>(R.id.tv_empty).visibility)
        assertFalse(cmp.findViewById<View>(R.id.tv_pick_a).isEnabled)

        save(9500.0, 1_700_090_000_000)
        cmp = open()
        val root = cmp.findViewById<View>(R.id.scroll_content)
        val (a, b) = root.text(R.id.tv_pick_a) to root.text(R.id.tv_pick_b)
        // drop(2) removes the "A：" or "B：" prefix, so the two pickers must name different records.
        assertTrue(a.startsWith("A：") && b.startsWith("B：") && a.drop(2) != b.drop(2))
        // The two saves differ in gross (9,000 against 10,500), and that is the factor reported.
        assertEquals("主要差异来自：税前", root.text(R.id.tv_factor))
        // The report lists 15 rows.
        assertEquals(15, cmp.findViewById<ViewGroup>(R.id.report_container).childCount)
        // Effective rate of gross 10,500: 2,880 / 126,000 = 2.2857% shown at two decimals.
        assertTrue(shownTexts(root).containsAll(listOf("税后实发", "¥9,500.00", "¥8,000.00", "2.29%")))

        // Each save shows once. Picking B's record (the last) for A wraps B round to the first record.
        cmp.findViewById<View>(R.id.tv_pick_a).performClick()
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The picker offers two entries, one per save.
        assertEquals(2, picker.adapter.count)
        // A null view is enough here: the click only needs the position, 1.
        picker.performItemClick(null, 1, 1)
        // After the pick, A and B have swapped records.
        assertEquals(listOf("A：" + b.drop(2), "B：" + a.drop(2)), listOf(root.text(R.id.tv_pick_a), root.text(R.id.tv_pick_b)))
    }

    @Test
    fun mineHistoryReusesHomeAndToolRecordsAndClearsAfterConfirm() {
        // The record times are offset from now, so the list shows relative ages.
        val now = System.currentTimeMillis()
        val home = mapOf("salary" to 15000.0, "social" to 1500.0, "months" to 3.0)
        // Two hours back reads as "2 小时前".
        HistoryStore.add(HistoryRecord("home", "工资个税", "个税 ¥390.00", now - 2 * 3_600_000, home))
        // 300,000 ms back reads as "5 分钟前". This record is newer, so it lists first.
        HistoryStore.add(HistoryRecord("labor", "劳务报酬个税", "应预扣 ¥440.00", now - 300_000, mapOf("income" to 3000.0)))
        val mine = tab(R.id.tab_mine, "tag_mine")
        val list = mine.findViewById<ViewGroup>(R.id.history_container)
        val items = list.items()
        assertEquals(
            listOf(listOf("劳务报酬个税", "应预扣 ¥440.00", "5 分钟前", "再算一次"), listOf("工资个税", "个税 ¥390.00", "2 小时前", "再算一次")),
            items.map { shownTexts(it) },
        )
        // The version line is built from BuildConfig, so it follows the build's version name.
        assertEquals("版本 " + BuildConfig.VERSION_NAME, mine.text(R.id.tv_version))

        items[1].findViewById<View>(R.id.btn_reuse).performClick()
        // Reusing the home record writes its salary, social and months back into CalcPrefs. Months
        // is compared as a Double to match the map.
        assertEquals(home.values.toList(), listOf(CalcPrefs.monthlySalary, CalcPrefs.socialInsuranceMonthly, CalcPrefs.monthsPaid.toDouble()))
        assertEquals("已将该记录的数值填回首页", ShadowToast.getTextOfLatestToast())
        // A tool record does not fill the home tab. Instead it opens the calculator with tool_id
        // "labor".
        items[0].findViewById<View>(R.id.btn_reuse).performClick()
        assertEquals("CalculatorActivity:labor", next())

        // Clearing asks for confirmation first. The history only empties after the positive button
        // and idle().
        mine.findViewById<View>(R.id.tv_history_clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, list.childCount)
        // Once the list is empty, the empty text shows and the clear button hides.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.tv_history_empty, R.id.tv_history_clear).map { mine.findViewById<View>(it).visibility })
        assertEquals(emptyList<HistoryRecord>(), HistoryStore.load())
    }

    @Test
    fun mineMenuOpensCompareSettingsPolicyMailAndAbout() {
        val items = tab(R.id.tab_mine, "tag_mine").findViewById<ViewGroup>(R.id.menu_container).items()
        // The mail entry starts an intent without a component, so next() reports its scheme.
        assertEquals(
            listOf("RecentCompareActivity", "CalcPrefsActivity", "PolicyActivity", "mailto", "AboutActivity"),
            items.map { it.performClick(); next() },
        )
    }

    /** The texts of the visible TextViews under [v], in screen order. */
    private fun shownTexts(v: View): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree, so none of its children's texts are
        // collected.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { shownTexts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
