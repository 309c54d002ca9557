/*
 * A row of equal-width text options, one of them highlighted. setItems rebuilds every child and
 * then applies the starting highlight. setSelected only repaints, while a tap on any option other
 * than the current one repaints and then calls onSelect. selectedIndex is the one piece of state
 * both paths share.
 */
package com.mirotro.taxcalc.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mirotro.taxcalc.R

/** 分段选择器：一行等宽选项，选中项高亮。 */
class SegmentedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Compared on each tap, so tapping the option that is already highlighted does nothing.
     */
    private var selectedIndex = 0

    init {
        orientation = HORIZONTAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.segment_background))
    }

    /**
     * Replaces any earlier options, and the previous onSelect goes away with the old children.
     */
    fun setItems(labels: List<String>, selected: Int = 0, onSelect: (Int) -> Unit) {
        removeAllViews()
        labels.forEachIndexed { index, text ->
            addView(TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                minHeight = resources.getDimensionPixelSize(R.dimen.segment_height)
                setOnClickListener {
                    if (index != selectedIndex) {
                        setSelected(index)
                        onSelect(index)
                    }
                }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // An index outside the list leaves no option highlighted, although selectedIndex still
        // takes that index.
        setSelected(selected)
    }

    /** 只改变高亮，不回调。 */
    fun setSelected(index: Int) {
        selectedIndex = index
        for (i in 0 until childCount) {
            // The cast holds because setItems adds only TextViews as children.
            val item = getChildAt(i) as TextView
            val on = i == index
            item.isSelected = on
            item.setBackgroundColor(ContextCompat.getColor(context, if (on) R.color.segment_selected_background else android.R.color.transparent))
            item.setTextColor(ContextCompat.getColor(context, if (on) R.color.segment_selected_text else R.color.segment_unselected_text))
        }
    }
}
