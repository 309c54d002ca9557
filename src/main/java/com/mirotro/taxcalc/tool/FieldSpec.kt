package com.mirotro.taxcalc.tool

import androidx.annotation.StringRes

/** 输入字段的取值类型。 */
enum class FieldType { AMOUNT, INT, PERCENT, SELECT }

/** SELECT 字段的一个选项：存储值 + 显示文字。 */
data class SelectOption(val value: Double, val label: String)

/** 工具表单中的一个输入字段；所有取值统一为 Double。 */
data class FieldSpec(
    val key: String,
    @StringRes val labelRes: Int,
    val type: FieldType,
    val hint: String = "",
    val defaultValue: Double = 0.0,
    val options: List<SelectOption> = emptyList(),
    val suffix: String = "",
)
