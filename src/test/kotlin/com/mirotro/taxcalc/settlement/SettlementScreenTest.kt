/*
 * Robolectric tests of the annual settlement screen. Each test fills the form's nine fields in
 * order through the shared screen helpers, then reads the result rows ("label=value") and the
 * verdict line. The three tests cover a refund, an amount to pay, and the case where prepaid tax
 * equals the tax due.
 */
package com.mirotro.taxcalc.settlement

import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.bonus.intentFromQuickTab
import com.mirotro.taxcalc.bonus.rows
import com.mirotro.taxcalc.bonus.text
import com.mirotro.taxcalc.bonus.type
import com.mirotro.taxcalc.ui.settlement.SettlementActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettlementScreenTest {

    /**
     * Built without an intent, so the screen starts from its first values.
     */
    private fun screen() = Robolectric.buildActivity(SettlementActivity::class.java).setup().get()

    @Test
    fun opensFromQuickTabAndRefunds() {
        val screen = Robolectric.buildActivity(SettlementActivity::class.java, intentFromQuickTab(R.id.btn_quick_settlement)).setup().get()
        // The last value, 5,000, is the tax already prepaid.
        screen.type("150000", "20000", "10000", "5000", "18000", "36000", "2000", "1000", "5000")
        // 150000 + 20000×80% + 10000×56% + 5000×80% = 175600; 60000+18000+36000+2000 = 116000;
        // 59600 less the 1000 donation = 58600 -> 58600×10%-2520 = 3340; 3340-5000 = -1660.
        assertEquals(listOf("综合所得收入额=¥175,600.00", "扣除合计（含减除费用6万元）=¥116,000.00", "应纳税所得额=¥58,600.00",
            "适用税率=10%", "速算扣除数=¥2,520.00", "全年应纳税额=¥3,340.00", "已预缴税额=¥5,000.00", "应退税额=¥1,660.00"),
            screen.rows(R.id.result_container))
        // A negative balance is reported as a refund.
        assertEquals("预计可退税 ¥1,660.00", screen.text(R.id.tv_verdict))
    }

    @Test
    fun pays() {
        val screen = screen()
        // First values: 120000-60000-12000-24000 = 24000 -> 720 due; nothing prepaid.
        screen.type(null, null, null, null, null, null, null, null, "0")
        // When the tax due exceeds the prepaid tax, the last row is the amount to pay.
        assertEquals("应补税额=¥720.00", screen.rows(R.id.result_container).last())
        assertEquals("预计需补税 ¥720.00", screen.text(R.id.tv_verdict))
    }

    @Test
    fun neitherWhenPrepaidMatches() {
        val screen = screen()
        // Prepaying the full 720 that is due.
        screen.type(null, null, null, null, null, null, null, null, "720")
        assertEquals("已预缴税额=¥720.00", screen.rows(R.id.result_container).last())
        // Prepaid equal to due: no pay or refund row follows, and the verdict says neither is
        // needed.
        assertEquals("已预缴税额与应纳税额一致，无需退补税", screen.text(R.id.tv_verdict))
    }
}
