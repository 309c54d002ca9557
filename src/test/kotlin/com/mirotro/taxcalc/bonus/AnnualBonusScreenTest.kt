/*
 * Robolectric tests of the annual bonus screen, which type into form fields by position and read
 * result panels back as label=value strings. One case reaches the screen through the main screen's
 * quick bonus button and expects standalone taxation to win. The other starts the screen directly
 * and expects merging to win.
 */
package com.mirotro.taxcalc.bonus

import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.ui.bonus.AnnualBonusActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnualBonusScreenTest {

    @Test
    fun opensFromQuickTabAndRecommendsStandalone() {
        // The intent comes from tapping the quick bonus button, so this test also checks that
        // button's navigation.
        val screen = Robolectric.buildActivity(AnnualBonusActivity::class.java, intentFromQuickTab(R.id.btn_quick_bonus)).setup().get()
        // The values go to the first four form fields in order.
        screen.type("60000", "200000", "20000", "24000")
        // Alone: 60000/12 = 5000 -> 10%, 60000×10%-210 = 5790.
        assertEquals(listOf("奖金应纳税额=¥5,790.00", "税后奖金=¥54,210.00", "适用税率=10%", "速算扣除数=¥210.00"),
            screen.rows(R.id.standalone_card))
        // Merged: other taxable 200000-60000-20000-24000 = 96000 (tax 7080); with the bonus 156000 (tax 14280).
        assertEquals(listOf("奖金应纳税额=¥7,200.00", "税后奖金=¥52,800.00", "较单独计税=+¥1,410.00"),
            screen.rows(R.id.merged_card))
        // The saving named in the recommendation equals the merged card's difference: 7200 - 5790
        // = 1410.
        assertEquals("建议单独计税，比并入综合所得少缴 ¥1,410.00", screen.text(R.id.tv_recommend))
    }

    @Test
    fun recommendsMergedAboveTheMonthlyBracketEdge() {
        val screen = Robolectric.buildActivity(AnnualBonusActivity::class.java).setup().get()
        // Only the first three fields are set, and any later fields keep the screen's defaults.
        screen.type("40000", "0", "0")
        // Alone: 40000/12 > 3000 -> 40000×10%-210 = 3790; merged: 40000×10%-2520 = 1480.
        assertEquals("奖金应纳税额=¥3,790.00", screen.rows(R.id.standalone_card)[0])
        // The third merged row is the difference from standalone: 1480 - 3790 = -2310.
        assertEquals("较单独计税=-¥2,310.00", screen.rows(R.id.merged_card)[2])
        assertEquals("建议并入综合所得计税，比单独计税少缴 ¥2,310.00", screen.text(R.id.tv_recommend))
    }
}
