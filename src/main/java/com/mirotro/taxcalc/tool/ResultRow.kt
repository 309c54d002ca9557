package com.mirotro.taxcalc.tool

/** 结果行的显示样式。 */
enum class RowStyle { NORMAL, HIGHLIGHT, POSITIVE, NEGATIVE, CAPTION }

/** 结果面板中的一行：标签 + 已格式化的数值。 */
data class ResultRow(val label: String, val value: String, val style: RowStyle = RowStyle.NORMAL)

/** 工具分类。 */
enum class ToolCategory { TAX, FINANCE, DAILY }
