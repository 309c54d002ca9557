/*
 * A bottom tab made of an icon above a caption, whose look follows View's selected state.
 * setSelected is overridden so that every change repaints through updateState, whether it comes
 * from the parent or from code. bind only sets the image and text and leaves the state alone.
 */
package com.mirotro.taxcalc.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.mirotro.taxcalc.R

/** 底部导航的一个页签：图标 + 文字，选中时换色。 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        val size = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        addView(icon, LayoutParams(size, size))
        label.setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
        addView(label)
        // Applies the correct look once both views exist, since any earlier call returned at the
        // null check.
        updateState()
    }

    fun bind(@DrawableRes iconRes: Int, text: String) {
        icon.setImageResource(iconRes)
        label.text = text
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateState()
    }

    private fun updateState() {
        // init runs after View's constructor may already have called setSelected.
        @Suppress("SENSELESS_COMPARISON")
        if (label == null) return
        label.setTextColor(ContextCompat.getColor(context, if (isSelected) R.color.tab_selected else R.color.tab_unselected))
        // Unselected icons are drawn at half opacity, while the caption switches between two
        // colour resources.
        icon.alpha = if (isSelected) 1f else 0.5f
    }
}
