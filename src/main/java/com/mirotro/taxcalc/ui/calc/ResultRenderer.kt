/*
 * Builds the result panel inside a container supplied by the caller. render clears the container,
 * then adds either a single placeholder line or one horizontal line per row from buildRow, with a
 * divider between neighbouring rows. buildRow pairs a weighted label with a right-aligned value
 * that applyStyle styles. isLongCaption switches captions and long values to top alignment with
 * width caps. All sizes pass through dp.
 */
package com.mirotro.taxcalc.ui.calc

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tool.ResultRow
import com.mirotro.taxcalc.tool.RowStyle

/**
 * 将 [ResultRow] 列表渲染为结果面板。
 * - 标签在左、数值在右，便于阅读；
 * - 不同类型用不同文字样式与颜色区分；
 * - 行间用 1px 分隔线。
 */
object ResultRenderer {

    fun render(container: LinearLayout, rows: List<ResultRow>) {
        val context = container.context
        // Clearing first makes each call replace the previous result instead of appending to it.
        container.removeAllViews()
        if (rows.isEmpty()) {
            val placeholder = TextView(context).apply {
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                setText(R.string.result_placeholder)
            }
            container.addView(placeholder)
            return
        }
        rows.forEachIndexed { index, row ->
            container.addView(buildRow(context, row))
            // Dividers go only between rows, so three rows produce two dividers.
            if (index != rows.lastIndex) container.addView(divider(context))
        }
    }

    private fun buildRow(context: Context, row: ResultRow): View {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Long captions may wrap, so both columns align to the top instead of centring against
            // each other.
            gravity = if (isLongCaption(row)) Gravity.TOP else Gravity.CENTER_VERTICAL
            setPadding(0, dp(context, 8), 0, dp(context, 8))
        }

        val label = TextView(context).apply {
            text = row.label
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            )
        }

        val value = TextView(context).apply {
            text = row.value
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            gravity = Gravity.END
            applyStyle(row.style)
            // Capping the value's width stops a wide amount or a long text from squeezing the
            // label out; past the cap the value wraps onto more lines.
            if (row.style == RowStyle.HIGHLIGHT || isLongCaption(row)) {
                maxWidth = dp(context, 220)
            }
        }
        if (isLongCaption(row)) {
            label.maxWidth = dp(context, 100)
        }

        container.addView(label)
        container.addView(value)
        return container
    }

    /**
     * Colors are set after the text appearance, which could otherwise replace them; HIGHLIGHT and
     * CAPTION take their color from the appearance alone.
     */
    private fun TextView.applyStyle(style: RowStyle) {
        when (style) {
            RowStyle.HIGHLIGHT -> setTextAppearance(R.style.TextAppearance_TaxCalc_Amount)
            RowStyle.POSITIVE -> {
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                setTextColor(ContextCompat.getColor(context, R.color.result_positive))
            }
            RowStyle.NEGATIVE -> {
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                setTextColor(ContextCompat.getColor(context, R.color.error))
            }
            RowStyle.CAPTION -> setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            RowStyle.NORMAL -> {
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            }
        }
    }

    /**
     * True for CAPTION rows and for any value of 17 or more characters, for example a 17-character
     * value on a NORMAL row.
     */
    private fun isLongCaption(row: ResultRow): Boolean =
        row.style == RowStyle.CAPTION || row.value.length > 16

    private fun divider(context: Context): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            1,
        ).apply { topMargin = dp(context, 8); bottomMargin = dp(context, 8) }
        setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
    }

    /**
     * Scales by the screen density and then truncates: at density 2.625, 8dp gives 21.0 and 220dp
     * gives 577.5, which is stored as 577.
     */
    private fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics,
        ).toInt()
}
