/*
 * Lets the user choose two snapshots from RecentCompareRepository and shows them side by side.
 * reload fetches the list and either disables the pickers behind the empty text or fixes up indexA
 * and indexB before calling render. render fills the slot labels, the factor line and one inflated
 * row per entry from RecentCompareEngine.buildRows. showPicker changes one index and re-renders.
 * snapshots and the two indices are shared state, and reload must fill snapshots before render or
 * a picker uses it.
 */
package com.mirotro.taxcalc.ui.compare

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.util.SystemBars

class RecentCompareActivity : AppCompatActivity() {

    private lateinit var pickA: TextView
    private lateinit var pickB: TextView
    private lateinit var factorView: TextView
    private lateinit var reportContainer: LinearLayout
    private lateinit var emptyView: TextView

    private var snapshots: List<RecentCompareSnapshot> = emptyList()
    /**
     * The slot indices start on the first two snapshots; reload and the picker keep them inside
     * the list and apart from each other.
     */
    private var indexA: Int = 0
    private var indexB: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_recent_compare)
        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)

        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }
        pickA = findViewById(R.id.tv_pick_a)
        pickB = findViewById(R.id.tv_pick_b)
        factorView = findViewById(R.id.tv_factor)
        reportContainer = findViewById(R.id.report_container)
        emptyView = findViewById(R.id.tv_empty)

        pickA.setOnClickListener { showPicker(forA = true) }
        pickB.setOnClickListener { showPicker(forA = false) }

        reload()
    }

    private fun reload() {
        snapshots = RecentCompareRepository.loadSnapshots()
        // With fewer than two snapshots there is nothing to compare, so the report is cleared and
        // both pickers are disabled, which also keeps showPicker from opening on that list.
        if (snapshots.size < 2) {
            emptyView.visibility = View.VISIBLE
            reportContainer.removeAllViews()
            factorView.text = ""
            pickA.isEnabled = false
            pickB.isEnabled = false
            return
        }
        emptyView.visibility = View.GONE
        pickA.isEnabled = true
        pickB.isEnabled = true
        // Clamping keeps the indices inside the list; with three snapshots, for example, an index
        // of 5 becomes 2.
        indexA = indexA.coerceIn(0, snapshots.lastIndex)
        indexB = indexB.coerceIn(0, snapshots.lastIndex)
        // When both indices match, B moves forward or wraps to 0. With three snapshots and both at
        // 2, B becomes 0, and with at least two snapshots the indices always end up distinct.
        if (indexA == indexB) {
            indexB = if (indexB + 1 <= snapshots.lastIndex) indexB + 1 else 0
        }
        render()
    }

    private fun render() {
        val a = snapshots[indexA]
        val b = snapshots[indexB]
        pickA.text = getString(R.string.shell_recent_compare_slot_a, a.label)
        pickB.text = getString(R.string.shell_recent_compare_slot_b, b.label)
        factorView.text = getString(
            R.string.shell_recent_compare_factor,
            RecentCompareEngine.topFactor(a, b),
        )

        // Old rows are removed so each render shows only the current pair.
        reportContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
        RecentCompareEngine.buildRows(a, b).forEach { row ->
            val item = inflater.inflate(R.layout.view_recent_compare_row, reportContainer, false)
            item.findViewById<TextView>(R.id.tv_label).text = row.label
            item.findViewById<TextView>(R.id.tv_value_a).text = row.valueA
            item.findViewById<TextView>(R.id.tv_value_b).text = row.valueB
            item.findViewById<TextView>(R.id.tv_delta).apply {
                text = row.delta
                // A blank delta or a lone em dash hides the delta view instead of leaving an empty
                // slot.
                isVisibleOrGone(row.delta.isNotBlank() && row.delta != "—")
            }
            if (row.emphasize) {
                item.findViewById<TextView>(R.id.tv_label).setTextColor(
                    ContextCompat.getColor(this, R.color.brand_600),
                )
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = gap }
            reportContainer.addView(item, lp)
        }
    }

    private fun showPicker(forA: Boolean) {
        // The labels keep the snapshot order, so the dialog's which index points straight into
        // snapshots.
        val labels = snapshots.map { it.label }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(
                if (forA) R.string.shell_recent_compare_pick_a
                else R.string.shell_recent_compare_pick_b,
            )
            .setItems(labels) { _, which ->
                if (forA) {
                    indexA = which
                    // Moves the other slot forward, wrapping to 0, so the chosen snapshot is not
                    // compared with itself.
                    if (indexA == indexB) indexB = (which + 1) % snapshots.size
                } else {
                    // Slot B follows the same rule: with four snapshots and A at 3, picking 3 for
                    // B moves A to 0.
                    indexB = which
                    if (indexB == indexA) indexA = (which + 1) % snapshots.size
                }
                render()
            }
            .show()
    }

    private fun TextView.isVisibleOrGone(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }
}
