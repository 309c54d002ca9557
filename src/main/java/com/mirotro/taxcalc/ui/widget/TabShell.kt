/*
 * Fills fixed slots in a tab's root view: an optional decor image and a slot for a promo card.
 * Both promo styles share fillPromo, which clears the slot, inflates the chosen card layout into
 * it, and sets the card's image, title and subtitle. A root lacking either slot is left unchanged.
 * enableCardRipple is a separate View extension that gives any view the theme's press feedback.
 */
package com.mirotro.taxcalc.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.mirotro.taxcalc.R

/** 主页签外壳：顶部装饰图（iv_tab_decor）与推广卡片（填入 tab_promo_card 容器）。 */
object TabShell {

    fun bindDecor(root: View, @DrawableRes decorRes: Int) {
        // The ?. call skips roots that have no decor view.
        root.findViewById<ImageView>(R.id.iv_tab_decor)?.setImageResource(decorRes)
    }

    fun bindPromo(root: View, @DrawableRes imageRes: Int, @StringRes titleRes: Int, @StringRes subtitleRes: Int) =
        fillPromo(root, R.layout.view_tab_promo_card, imageRes, titleRes, subtitleRes)

    /** 图片铺满卡片、文字叠在图上的沉浸式样式。 */
    fun bindPromoImmersive(root: View, @DrawableRes imageRes: Int, @StringRes titleRes: Int, @StringRes subtitleRes: Int) =
        fillPromo(root, R.layout.view_tab_promo_card_immersive, imageRes, titleRes, subtitleRes)

    private fun fillPromo(root: View, @LayoutRes layoutRes: Int, imageRes: Int, titleRes: Int, subtitleRes: Int) {
        val slot = root.findViewById<ViewGroup>(R.id.tab_promo_card) ?: return
        // Clearing first keeps repeated calls from stacking one card on another.
        slot.removeAllViews()
        // With attachToRoot set to true, inflate returns the slot itself, so the lookups below
        // search the slot's subtree.
        val card = LayoutInflater.from(root.context).inflate(layoutRes, slot, true)
        card.findViewById<ImageView>(R.id.iv_promo_image).setImageResource(imageRes)
        card.findViewById<TextView>(R.id.tv_promo_title).setText(titleRes)
        card.findViewById<TextView>(R.id.tv_promo_subtitle).setText(subtitleRes)
    }
}

/** 卡片点击水波纹：以前景叠加系统 selectableItemBackground，并设为可点击。 */
fun View.enableCardRipple() {
    // Resolves the theme attribute to a drawable; the TypedArray is recycled once the drawable has
    // been read.
    val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
    // Setting it as the foreground leaves the view's own background in place.
    foreground = attrs.getDrawable(0)
    attrs.recycle()
    isClickable = true
}
