/*
 * A single form row whose text box either takes typed numbers or, for SELECT specs, opens a list
 * dialog; in both cases the field's value is read as a Double. value and show both branch on the
 * spec stored by bind, and with no spec the text is treated as a decimal number. Every text
 * change, typed or set in code, passes through the TextWatcher to notifyChanged. The silent flag
 * is how setValueSilent keeps writes made in code from reaching the listener.
 */
package com.mirotro.taxcalc.ui.widget

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tool.FieldSpec
import com.mirotro.taxcalc.tool.FieldType
import java.math.BigDecimal

/**
 * 表单中的一行输入：标签 + 输入框（或 SELECT 选择框）+ 单位。
 * 取值统一为 Double；空或无法解析的输入按 0 处理。
 */
class FormFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val label = TextView(context)
    private val input = EditText(context)
    private val suffixView = TextView(context)
    /**
     * Null until bind is called; until then value and show treat the field as a plain number
     * field.
     */
    private var spec: FieldSpec? = null
    /**
     * For SELECT fields this holds the chosen option's value, because the text box holds only the
     * option's label.
     */
    private var selected = 0.0
    /**
     * True only while setValueSilent runs, which makes notifyChanged skip the listener.
     */
    private var silent = false
    private var listener: ((Double) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = resources.getDimensionPixelSize(R.dimen.element_gap) / 2
        setPadding(0, pad, 0, pad)
        label.setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
        label.minWidth = resources.getDimensionPixelSize(R.dimen.form_label_min_width)
        input.id = R.id.field_input
        input.setSingleLine()
        input.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        input.minHeight = resources.getDimensionPixelSize(R.dimen.input_height)
        input.setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
        suffixView.setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
        addView(label)
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(suffixView)
        // afterTextChanged is the only hook used, so the listener is called once after each
        // completed text change.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = notifyChanged()
        })
    }

    /** 按字段描述设置标签、输入方式、提示与单位，并静默写入 [value]。 */
    fun bind(spec: FieldSpec, value: Double) {
        this.spec = spec
        label.setText(spec.labelRes)
        suffixView.text = spec.suffix
        input.hint = spec.hint
        // SELECT fields cannot take focus or show a cursor, and a tap opens the option dialog
        // instead. Their inputType is left unchanged.
        if (spec.type == FieldType.SELECT) {
            input.isFocusable = false
            input.isCursorVisible = false
            input.setOnClickListener { pickOption() }
        } else {
            // INT fields accept digits only, while the other non-SELECT types also accept a
            // decimal point.
            input.inputType = if (spec.type == FieldType.INT) InputType.TYPE_CLASS_NUMBER
            else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        // Written after the spec is stored so that show picks the right formatting branch.
        setValueSilent(value)
    }

    /**
     * Empty or non-numeric text yields 0.0. A SELECT field returns its stored value even if no
     * option has that value.
     */
    fun value(): Double =
        if (spec?.type == FieldType.SELECT) selected
        else input.text.toString().trim().toDoubleOrNull() ?: 0.0

    /** 写入数值但不触发 [setOnValueChanged] 的回调。 */
    fun setValueSilent(value: Double) {
        silent = true
        // setText inside show fires the TextWatcher synchronously, so the flag is still true when
        // notifyChanged runs.
        show(value)
        silent = false
    }

    fun setOnValueChanged(listener: (Double) -> Unit) {
        this.listener = listener
    }

    fun setInputEnabled(enabled: Boolean) {
        input.isEnabled = enabled
    }

    fun setHint(hint: String) {
        input.hint = hint
    }

    private fun show(value: Double) {
        val s = spec
        if (s?.type == FieldType.SELECT) {
            selected = value
            // Options are matched by exact Double equality. A value with no matching option leaves
            // the box empty, while selected still holds that value.
            input.setText(s.options.firstOrNull { it.value == value }?.label.orEmpty())
        } else {
            // INT fields drop the fraction with toLong, so 12.9 shows as 12.
            input.setText(if (s?.type == FieldType.INT) value.toLong().toString() else plain(value))
        }
    }

    private fun pickOption() {
        val s = spec ?: return
        // A disabled field ignores taps, so setInputEnabled(false) also blocks choosing an option.
        if (!input.isEnabled) return
        // Choosing an item calls show without the silent flag, so the listener fires with the new
        // option value.
        AlertDialog.Builder(context)
            .setTitle(s.labelRes)
            .setItems(s.options.map { it.label }.toTypedArray()) { _, which -> show(s.options[which].value) }
            .show()
    }

    private fun notifyChanged() {
        if (!silent) listener?.invoke(value())
    }

    /**
     * Avoids both scientific notation and trailing zeros: 120000.0 shows as 120000, and 2.5 stays
     * 2.5.
     */
    private fun plain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}
