/*
 * Robolectric tests of the mortgage schedule screen. Each test builds the screen from its own
 * intent factory with a loan input and the equal-payment flag, then checks schedule rows and
 * totals. Rows have the form period=payment=interest=remaining balance.
 */
package com.mirotro.taxcalc.mortgage

import android.widget.LinearLayout
import android.widget.TextView
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.bonus.rows
import com.mirotro.taxcalc.bonus.text
import com.mirotro.taxcalc.tax.MortgageInput
import com.mirotro.taxcalc.ui.mortgage.MortgageDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MortgageDetailScreenTest {

    /**
     * The screen is built through MortgageDetailActivity.intent, so the test passes input the same
     * way real callers do.
     */
    private fun open(input: MortgageInput, equalPayment: Boolean) = Robolectric.buildActivity(MortgageDetailActivity::class.java,
        MortgageDetailActivity.intent(RuntimeEnvironment.getApplication(), input, equalPayment)).setup().get()

    /**
     * Every child of total_container is cast to TextView.
     */
    private fun totals(screen: MortgageDetailActivity) = screen.findViewById<LinearLayout>(R.id.total_container)
        .let { box -> (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun listsEveryMonthOfAnEqualPaymentLoan() {
        // A loan of 1,000,000 at 4.9% over 30 years, with equal payments.
        val screen = open(MortgageInput(1_000_000.0, 4.9, 30), true)
        val rows = screen.rows(R.id.schedule_container)
        // 30 years × 12 = 360 rows.
        assertEquals(360, rows.size)
        assertEquals("共360期，金额单位：元", screen.text(R.id.tv_schedule_note))
        assertTrue(totals(screen)[0].contains("首期月供 ¥5,307.27"))
        // r = 4.9%/12; 1e6·r·(1+r)^360/((1+r)^360-1) = 5307.27; interest 1e6·r = 4083.33.
        assertEquals("1=5,307.27=4,083.33=998,776.06", rows[0])
        assertEquals("360", rows.last().substringBefore("="))
        // The last period brings the balance to zero.
        assertEquals("0.00", rows.last().substringAfterLast("="))
    }

    @Test
    fun combinedEqualPrincipalLoanShowsItsTwoParts() {
        // The commercial part is the total minus the fund part: 1,000,000 − 400,000 = 600,000.
        val screen = open(MortgageInput(1_000_000.0, 4.9, 30, fundAmount = 400_000.0, fundRate = 3.25), false)
        // First month: 600000/360 + 600000×4.9%/12 = 1666.67 + 2450 = 4116.67;
        // 400000/360 + 400000×3.25%/12 = 1111.11 + 1083.33 = 2194.44; together 6311.11.
        assertEquals("1=6,311.11=3,533.33=997,222.22", screen.rows(R.id.schedule_container)[0])
        assertTrue(totals(screen)[0].contains("首期月供 ¥6,311.11"))
        // The second totals line shows each part's amount and first payment, with a newline
        // between the commercial part and the fund part.
        assertTrue(totals(screen)[1].matches(Regex("商业贷款 ¥600,000.00.*首期月供 ¥4,116.67.*\n公积金贷款 ¥400,000.00.*首期月供 ¥2,194.44.*")))
    }
}
