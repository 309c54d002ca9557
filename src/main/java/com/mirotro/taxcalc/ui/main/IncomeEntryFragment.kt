/*
 * Shows a screen with a bonus banner that opens AnnualBonusActivity and a grid of tool cards built
 * at runtime from a fixed list of tool ids. buildGrid looks each id up in ToolRegistry, starts a
 * new horizontal row every ROW_ITEMS items and fills the rows with cards from createGridItem.
 * Tapping a card opens CalculatorActivity for that tool's id.
 */
package com.mirotro.taxcalc.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tool.ToolRegistry
import com.mirotro.taxcalc.tool.ToolSpec
import com.mirotro.taxcalc.ui.bonus.AnnualBonusActivity
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.widget.enableCardRipple

class IncomeEntryFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_income_entry, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One listener is shared by the banner and its action text, so tapping either opens the
        // same screen.
        val bonusClick = View.OnClickListener {
            startActivity(Intent(requireContext(), AnnualBonusActivity::class.java))
        }
        view.findViewById<View>(R.id.ll_bonus_banner).setOnClickListener(bonusClick)
        view.findViewById<TextView>(R.id.tv_bonus_action).setOnClickListener(bonusClick)

        buildGrid(view.findViewById(R.id.grid_container))
    }

    private fun buildGrid(container: LinearLayout) {
        val inflater = LayoutInflater.from(requireContext())
        // Ids that ToolRegistry.find does not resolve are dropped before indexing, so an unknown
        // id leaves no empty slot in the grid.
        val tools = GRID_TOOLS.mapNotNull { ToolRegistry.find(it) }
        var row: LinearLayout? = null
        tools.forEachIndexed { index, tool ->
            if (index % ROW_ITEMS == 0) {
                row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                container.addView(row)
            }
            // The row is always created at index 0 before the first add, so the safe call never
            // skips an item.
            row?.addView(createGridItem(inflater, container, tool))
        }
    }

    private fun createGridItem(
        inflater: LayoutInflater,
        parent: ViewGroup,
        tool: ToolSpec
    ): View {
        // Passing the parent with attachToRoot false only resolves layout params; the card is
        // attached to the current row instead.
        val item = inflater.inflate(R.layout.view_tool_grid_item, parent, false)
        val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
        item.findViewById<ImageView>(R.id.iv_icon).setImageResource(tool.iconRes)
        item.findViewById<TextView>(R.id.tv_title).setText(tool.titleRes)
        item.findViewById<TextView>(R.id.tv_summary).setText(tool.summaryRes)
        item.enableCardRipple()
        item.setOnClickListener {
            startActivity(CalculatorActivity.intent(requireContext(), tool.id))
        }

        // Zero width with weight 1 splits a row equally, and a lone card in the last row takes the
        // full width.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        // Half the gap on each side adds up between neighbours, so a gap of 16px gives 8px at the
        // outer edges and 16px between two cards.
        params.marginStart = gap / 2
        params.marginEnd = gap / 2
        params.bottomMargin = gap
        item.layoutParams = params
        return item
    }

    companion object {
        private const val ROW_ITEMS = 2

        private val GRID_TOOLS = listOf(
            "retirement_age",
            "retirement_pension",
            "labor",
            "manuscript",
            "royalty",
            "incidental",
            "dividend",
            "business",
            "amount_cn",
            "reverse_salary"
        )
    }
}
