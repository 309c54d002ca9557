/*
 * Shows the saved quick-calculation history as a summary header (entry count, plus the latest
 * entry's time and net amount) above one card per entry, built in code. refreshList reloads
 * QuickCalcHistoryStore and rebuilds everything when the view is created, on resume, and when the
 * fragment is shown again after being hidden. An empty store shows the empty-state text and no
 * cards. The first loaded entry is treated as the latest: it feeds the header and its card gets a
 * badge. The compare button opens RecentCompareActivity.
 */
package com.mirotro.taxcalc.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.store.QuickCalcHistoryStore
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.ui.compare.RecentCompareActivity
import com.mirotro.taxcalc.ui.widget.enableCardRipple
import com.mirotro.taxcalc.ui.widget.TabShell

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentQuickFragment : Fragment() {

    /**
     * Header and list views, assigned in onViewCreated and then read only by refreshList.
     */
    private lateinit var timelineCount: TextView
    private lateinit var timelineLatest: TextView
    private lateinit var emptyView: TextView
    private lateinit var listContainer: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_mortgage_social, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_recent)
        TabShell.bindPromo(
            view,
            R.drawable.img_tab_promo_recent,
            R.string.tab_promo_recent_title,
            R.string.tab_promo_recent_subtitle,
        )

        timelineCount = view.findViewById(R.id.tv_timeline_step_count)
        timelineLatest = view.findViewById(R.id.tv_timeline_step_latest)
        emptyView = view.findViewById(R.id.tv_recent_empty)
        listContainer = view.findViewById(R.id.recent_list_container)

        view.findViewById<TextView>(R.id.btn_recent_compare).setOnClickListener {
            startActivity(Intent(requireContext(), RecentCompareActivity::class.java))
        }
        // On first display onResume runs right after this, so the list is built twice; each
        // rebuild clears the container first, so no cards are doubled.
        refreshList()
    }

    override fun onResume() {
        super.onResume()
        refreshList()
    }

    /**
     * Showing or hiding a fragment through a transaction does not call onResume, so the list is
     * refreshed here when the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshList()
        }
    }

    private fun refreshList() {
        // Skips the refresh when there is no view (before onCreateView or after the view is
        // destroyed), so the lateinit fields are never read before onViewCreated assigns them.
        if (view == null) return
        val entries = QuickCalcHistoryStore.load()
        // The count comes straight from the list size; for example, three stored entries put 3
        // into the count string.
        timelineCount.text = getString(R.string.shell_recent_timeline_count, entries.size)
        timelineLatest.text = if (entries.isEmpty()) {
            getString(R.string.shell_recent_timeline_none)
        } else {
            // Times are shown to the minute on a 24-hour clock, formatted with Locale.CHINA.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            // The code takes the first element as the latest entry, and the badge uses the same
            // rule through index == 0.
            val latest = entries.first()
            getString(
                R.string.shell_recent_timeline_latest,
                fmt.format(Date(latest.savedAtMillis)),
                Money.format(latest.net),
            )
        }
        // The empty-state text is visible only when there are no entries; otherwise it is removed
        // from layout.
        emptyView.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE

        // Old cards are cleared before new ones are added, because refreshList runs many times
        // over the fragment's life.
        listContainer.removeAllViews()
        if (entries.isEmpty()) return

        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        entries.forEachIndexed { index, e ->
            listContainer.addView(buildEntryCard(e, fmt.format(Date(e.savedAtMillis)), index == 0))
        }
    }

    /**
     * Builds one card for an entry: a header with the time and an optional latest badge, four
     * metric rows, a divider, and an emphasised net row.
     */
    private fun buildEntryCard(e: QuickCalcHistoryStore.Entry, timeLabel: String, isLatest: Boolean): View {
        val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
        val pad = resources.getDimensionPixelSize(R.dimen.card_padding)
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = gap }
        }
        card.enableCardRipple()
        val header = LinearLayout(card.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val headerTime = TextView(card.context).apply {
            // Zero width with weight 1 lets the time take all leftover width, which pushes the
            // badge to the right edge.
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            )
            text = getString(R.string.shell_jxjs_recent_time, timeLabel)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
        }
        header.addView(headerTime)
        if (isLatest) {
            header.addView(TextView(card.context).apply {
                text = getString(R.string.shell_jxjs_recent_latest_badge)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                setTextColor(context.getColor(R.color.brand_600))
                setBackgroundResource(R.drawable.bg_chip)
                // The badge gets a full gap of padding on the sides and half a gap above and
                // below; a 16 px gap gives 16 and 8.
                val h = gap / 2
                setPadding(gap, h, gap, h)
            })
        }
        card.addView(header)

        card.metricRow(R.string.shell_jxjs_recent_label_gross, Money.format(e.gross))
        card.metricRow(R.string.shell_jxjs_recent_label_social, Money.format(e.social))
        card.metricRow(R.string.shell_jxjs_recent_label_special, Money.format(e.special))
        // Only the tax row passes accent, so only its amount is coloured brand_600.
        card.metricRow(R.string.shell_jxjs_recent_label_tax, Money.format(e.tax), true)

        val divider = View(card.context).apply {
            // Converts 1 dp to pixels; coerceAtLeast keeps the line visible when truncation gives
            // 0, for example density 0.75 gives 0, which is raised to 1.
            val h = (1 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h,
            ).apply {
                topMargin = gap
                bottomMargin = gap
            }
            setBackgroundColor(context.getColor(R.color.divider))
        }
        card.addView(divider)

        val netRow = LinearLayout(card.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val netLabel = TextView(netRow.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            )
            text = getString(R.string.shell_jxjs_recent_label_net)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
        }
        netRow.addView(netLabel)
        netRow.addView(TextView(netRow.context).apply {
            text = "¥" + Money.format(e.net)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
            setTextColor(context.getColor(R.color.result_positive))
        })
        card.addView(netRow)

        return card
    }

    /**
     * Appends a label/amount row to the receiver card; its top margin is half the gap in integer
     * pixels, so a gap of 13 gives 6.
     */
    private fun LinearLayout.metricRow(labelRes: Int, amount: String, accent: Boolean = false) {
        val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = gap / 2 }
        }
        row.addView(TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            )
            // getString resolves to the fragment's method, which is why this extension is a
            // private member of the fragment.
            text = getString(labelRes)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
        })
        row.addView(TextView(context).apply {
            text = "¥" + amount
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            if (accent) setTextColor(context.getColor(R.color.brand_600))
        })
        addView(row)
    }
}
