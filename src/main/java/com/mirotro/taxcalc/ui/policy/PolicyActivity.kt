/*
 * Builds the policy page and the info-page helpers it shares with AboutActivity. setUpInfoPage
 * sets the layout, toolbar title and insets, then returns the content container. PolicyActivity
 * then appends an intro and four title/body pairs with addInfoText. Each paragraph is padded above
 * by element_gap.
 */
package com.mirotro.taxcalc.ui.policy

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.util.SystemBars

/** 政策说明：导语加奖金、专项附加扣除、LPR、延迟退休四条，纯文本。 */
class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = setUpInfoPage(this, R.string.policy_title)
        content.addInfoText(getString(R.string.policy_intro), R.style.TextAppearance_TaxCalc_Secondary)
        listOf(
            R.string.policy_item_bonus to R.string.policy_item_bonus_desc,
            R.string.policy_item_deduction to R.string.policy_item_deduction_desc,
            R.string.policy_item_lpr to R.string.policy_item_lpr_desc,
            R.string.policy_item_retirement to R.string.policy_item_retirement_desc,
        ).forEach { (title, desc) ->
            content.addInfoText(getString(title), R.style.TextAppearance_TaxCalc_Title)
            content.addInfoText(getString(desc), R.style.TextAppearance_TaxCalc_Body)
        }
    }
}

/** 关于页与政策页共用 activity_info_page：设置标题与系统栏，返回正文容器。 */
internal fun setUpInfoPage(activity: AppCompatActivity, titleRes: Int): LinearLayout {
    // Edge-to-edge is enabled before setContentView, and insets go to the toolbar and the scroll
    // view so text clears the system bars.
    SystemBars.enableEdgeToEdge(activity)
    activity.setContentView(R.layout.activity_info_page)
    val toolbar = activity.findViewById<TextView>(R.id.toolbar)
    SystemBars.applySystemBarInsets(toolbar, top = true, horizontal = true)
    SystemBars.applySystemBarInsets(activity.findViewById<View>(R.id.scroll_content), bottom = true, horizontal = true)
    toolbar.setText(titleRes)
    // Tapping the toolbar title closes the page, so it works as the back button.
    toolbar.setOnClickListener { activity.finish() }
    return activity.findViewById(R.id.content_container)
}

/** 追加一段文字，段前留 element_gap。 */
internal fun LinearLayout.addInfoText(text: CharSequence, appearance: Int) {
    val tv = TextView(context)
    tv.setTextAppearance(appearance)
    tv.text = text
    tv.setPadding(0, resources.getDimensionPixelSize(R.dimen.element_gap), 0, 0)
    addView(tv)
}
