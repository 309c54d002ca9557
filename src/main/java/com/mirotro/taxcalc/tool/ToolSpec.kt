package com.mirotro.taxcalc.tool

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * 单个规划工具的声明式定义。
 */
data class ToolSpec(
    val id: String,
    @StringRes val titleRes: Int,
    @DrawableRes val iconRes: Int,
    @StringRes val summaryRes: Int,
    val category: ToolCategory,
    /** 工具自带的输入字段。 */
    val fields: List<FieldSpec>,
    /** 计算 / 查询函数：把当前输入字段转成结果行（已格式化完毕）。 */
    val calculate: (Map<String, Double>) -> List<ResultRow>,
)
