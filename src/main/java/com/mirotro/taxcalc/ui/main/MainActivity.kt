/*
 * Hosts five bottom-navigation tabs, each pairing a BottomNavTabView with a tagged fragment.
 * switchTab hides every other tab's fragment, then shows the chosen one or adds it from the tab's
 * factory on first visit, so each fragment keeps its state while hidden. currentTabId is saved in
 * the instance state and read back on recreation, when only the nav highlight is refreshed.
 */
package com.mirotro.taxcalc.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.ui.widget.BottomNavTabView
import com.mirotro.taxcalc.util.SystemBars

class MainActivity : AppCompatActivity() {

    /**
     * id is both the nav button's view id and the tab key, and factory runs only when the tab's
     * fragment is first added.
     */
    private data class Tab(
        val id: Int,
        val tag: String,
        val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment
    )

    /**
     * The default matches the tab shown on first launch and the fallback used when restoring.
     */
    private var currentTabId: Int = R.id.tab_tax

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"

        private val TABS = listOf(
            Tab(R.id.tab_tax, "tag_tax", R.drawable.ic_tab_tax_home, R.string.tab_shell_home) {
                QuickSalaryFragment()
            },
            Tab(R.id.tab_income, "tag_income", R.drawable.ic_tab_income, R.string.tab_shell_second) {
                QuickMoreFragment()
            },
            Tab(R.id.tab_mortgage, "tag_mortgage", R.drawable.ic_tab_mortgage, R.string.tab_shell_third) {
                RecentQuickFragment()
            },
            Tab(R.id.tab_toolbox, "tag_toolbox", R.drawable.ic_tab_toolbox, R.string.tab_toolbox) {
                ToolboxFragment()
            },
            Tab(R.id.tab_mine, "tag_mine", R.drawable.ic_tab_mine, R.string.tab_mine) {
                MineFragment()
            }
        )

        /**
         * switchTab uses these tags to find and hide every other tab fragment that has been added.
         */
        private val ALL_TAGS = TABS.map { it.tag }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)
        SystemBars.applySystemBarInsets(findViewById(R.id.fragment_container), top = true, asPadding = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.bottom_nav_bar), bottom = true, asPadding = true)

        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).apply {
                bind(tab.iconRes, getString(tab.labelRes))
                setOnClickListener { switchTab(tab.id) }
            }
        }

        // After recreation the fragment manager restores the added fragments itself, so only the
        // selection is restored instead of running a new transaction.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_tax)
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_tax)
            updateNavSelection(currentTabId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        val tag = tagFor(tabId) ?: return
        val existing = supportFragmentManager.findFragmentByTag(tag)
        // Tapping the tab that is already selected and visible does nothing.
        if (existing?.isVisible == true && currentTabId == tabId) return

        supportFragmentManager.beginTransaction().apply {
            // Hiding the fragments for every tag, not just the current one, leaves at most one tab
            // fragment visible.
            ALL_TAGS.mapNotNull { supportFragmentManager.findFragmentByTag(it) }
                .filter { it !== existing }
                .forEach { hide(it) }
            if (existing == null) {
                add(R.id.fragment_container, createFragment(tabId), tag)
            } else {
                show(existing)
            }
        }.commit()

        // The commit is scheduled asynchronously, but the selection is updated right away so the
        // highlight does not lag.
        currentTabId = tabId
        updateNavSelection(tabId)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = tab.id == selectedTabId
        }
    }

    private fun createFragment(tabId: Int): Fragment {
        // An id outside TABS throws IllegalStateException, though switchTab has already returned
        // for such ids through tagFor.
        return TABS.find { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int) = TABS.find { it.id == tabId }?.tag
}
