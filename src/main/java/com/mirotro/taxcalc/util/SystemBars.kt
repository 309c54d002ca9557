/*
 * Lets a window draw behind the system bars, then gives chosen views extra padding or margin equal
 * to the bars' size on the chosen sides.
 */
package com.mirotro.taxcalc.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import android.view.ViewGroup

/** 沉浸式系统栏：内容绘制到状态栏/导航栏之下，再按需把系统栏高度补回到指定视图。 */
object SystemBars {

    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * 把系统栏 insets 加到视图原有的 padding（[asPadding]）或 margin 上；只处理所选的边。
     */
    fun applySystemBarInsets(
        view: View,
        top: Boolean = false,
        bottom: Boolean = false,
        horizontal: Boolean = false,
        asPadding: Boolean = false,
    ) {
        // The original padding and margins are captured once, before any insets arrive. Each later
        // inset pass adds to these base values instead of to the previous result.
        val pad = intArrayOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams
        val margin = intArrayOf(lp?.leftMargin ?: 0, lp?.topMargin ?: 0, lp?.rightMargin ?: 0, lp?.bottomMargin ?: 0)
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // When asPadding is false, the margins are the base; a view whose layout params have
            // no margins is then left unchanged.
            val base = if (asPadding) pad else margin
            val left = base[0] + if (horizontal) bars.left else 0
            val t = base[1] + if (top) bars.top else 0
            val right = base[2] + if (horizontal) bars.right else 0
            val b = base[3] + if (bottom) bars.bottom else 0
            if (asPadding) {
                v.setPadding(left, t, right, b)
            } else if (lp != null) {
                lp.setMargins(left, t, right, b)
                v.requestLayout()
            }
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Requests an inset pass so that the new listener runs even if insets were dispatched
        // earlier.
        ViewCompat.requestApplyInsets(view)
    }
}
