/*
 * Shows the About page as three text paragraphs on the shared info-page layout: the app name as a
 * title, the description filled with BuildConfig.VERSION_NAME, and the disclaimer as a caption.
 */
package com.mirotro.taxcalc.ui.about

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mirotro.taxcalc.BuildConfig
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.ui.policy.addInfoText
import com.mirotro.taxcalc.ui.policy.setUpInfoPage

/** 关于：应用名、版本、简介与免责声明，纯文本。 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = setUpInfoPage(this, R.string.about_title)
        content.addInfoText(getString(R.string.app_name), R.style.TextAppearance_TaxCalc_Title)
        content.addInfoText(getString(R.string.about_content, BuildConfig.VERSION_NAME), R.style.TextAppearance_TaxCalc_Body)
        content.addInfoText(getString(R.string.mine_disclaimer), R.style.TextAppearance_TaxCalc_Caption)
    }
}
