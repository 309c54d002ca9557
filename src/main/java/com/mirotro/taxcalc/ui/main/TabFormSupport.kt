/*
 * Gives tool tabs a LinearLayout helper that creates a FormFieldView, binds it to a FieldSpec
 * built from the label, type, default, options and suffix, and appends it at full width.
 */
package com.mirotro.taxcalc.ui.main

import android.widget.LinearLayout

import com.mirotro.taxcalc.tool.FieldSpec
import com.mirotro.taxcalc.tool.FieldType
import com.mirotro.taxcalc.tool.SelectOption
import com.mirotro.taxcalc.ui.widget.FormFieldView

/** Add a FormFieldView with the tool-tab amount preset (suffix=元). */
fun LinearLayout.addFormField(
    labelRes: Int,
    type: FieldType,
    default: Double,
    suffix: String = "元",
    options: List<SelectOption> = emptyList(),
): FormFieldView {
    val field = FormFieldView(context)
    // The key is fixed to "f" for every field made here, and default serves as both the spec
    // default and the initial value.
    field.bind(
        FieldSpec(
            key = "f",
            labelRes = labelRes,
            type = type,
            "",
            defaultValue = default,
            options = options,
            suffix = suffix,
        ),
        default,
    )
    val lp = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    )
    // Appended at the end of the receiver; the field is returned so the caller can read it later.
    addView(field, lp)
    return field
}
