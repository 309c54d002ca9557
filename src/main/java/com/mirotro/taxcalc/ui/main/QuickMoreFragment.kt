/*
 * Builds the grid on the "more" tab: four tiles, each pairing a title and a description string
 * with a click action that opens another calculator screen. onViewCreated binds the shared tab
 * decoration and promo through TabShell, then walks the tile list in order and packs cards into
 * horizontal rows of TILES_PER_ROW inside tiles_container, while tile builds each card and wires
 * its click.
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
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.ui.bonus.AnnualBonusActivity
import com.mirotro.taxcalc.ui.calc.CalculatorActivity
import com.mirotro.taxcalc.ui.settlement.SettlementActivity
import com.mirotro.taxcalc.ui.widget.TabShell
import com.mirotro.taxcalc.ui.widget.enableCardRipple

/** 更多功能宫格。 */
class QuickMoreFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_income_entry, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabShell.bindDecor(view, R.drawable.bg_tab_more)
        TabShell.bindPromo(view, R.drawable.img_tab_promo_more, R.string.tab_promo_more_title, R.string.tab_promo_more_subtitle)

        val container = view.findViewById<LinearLayout>(R.id.tiles_container)

        // Each Triple's third element is the trailing lambda, so a tile is (title, description,
        // action), and list order is the on-screen order, filling rows left to right.
        val tiles = listOf(
            Triple(R.string.shell_jxjs_more_bonus, R.string.shell_jxjs_more_bonus_desc) {
                startActivity(Intent(requireContext(), AnnualBonusActivity::class.java))
            },
            Triple(R.string.shell_jxjs_more_labor, R.string.shell_jxjs_more_labor_desc) {
                startActivity(CalculatorActivity.intent(requireContext(), "labor"))
            },
            Triple(R.string.shell_jxjs_more_settlement, R.string.shell_jxjs_more_settlement_desc) {
                startActivity(Intent(requireContext(), SettlementActivity::class.java))
            },
            Triple(R.string.shell_jxjs_more_reverse, R.string.shell_jxjs_more_reverse_desc) {
                startActivity(CalculatorActivity.intent(requireContext(), "reverse_salary"))
            }
        )

        val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
        var currentRow: LinearLayout? = null
        // A new row starts whenever index is a multiple of TILES_PER_ROW: with four tiles and two
        // per row, indices 0 and 2 open rows, giving two full rows. Index 0 always opens one, so
        // currentRow is set before the first card is added; it stays nullable only because a var
        // captured by this lambda cannot be smart-cast.
        tiles.forEachIndexed { index, (titleRes, descRes, onClick) ->
            if (index % TILES_PER_ROW == 0) {
                currentRow = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                container.addView(currentRow)
            }
            val card = tile(titleRes, descRes, onClick)
            // Width 0 with weight 1 splits each row equally among its cards, so an odd last tile
            // alone in its row takes the whole width. Half the gap on each side puts neighbouring
            // cards a full gap apart, with half a gap at the row edges.
            val lp = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ).apply {
                marginStart = gap / 2
                marginEnd = gap / 2
                bottomMargin = gap
            }
            currentRow?.addView(card, lp)
        }
    }

    /**
     * Builds one clickable card: a vertically centered column with the card background, uniform
     * padding and a minimum height, holding the title above the caption-styled description.
     */
    private fun tile(@StringRes titleRes: Int, @StringRes descRes: Int, onClick: () -> Unit): View {
        val pad = resources.getDimensionPixelSize(R.dimen.card_padding)
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(pad, pad, pad, pad)
            minimumHeight = resources.getDimensionPixelSize(R.dimen.grid_item_height)
            gravity = Gravity.CENTER_VERTICAL
            enableCardRipple()
            setOnClickListener { onClick() }
            addView(
                TextView(context).apply {
                    setText(titleRes)
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
                }
            )
            addView(
                TextView(context).apply {
                    setText(descRes)
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                }
            )
        }
    }

    companion object {
        private const val TILES_PER_ROW = 2
    }
}
