package com.mirotro.taxcalc.tax

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * 金额工具：统一按「分」四舍五入（HALF_UP），以及千分位两位小数的展示格式。
 */
object Money {

    /** Rounds to cents, half up. BigDecimal.valueOf keeps 2.675 as written, so it gives 2.68. */
    fun round(v: Double): Double =
        if (v.isNaN() || v.isInfinite()) v
        else BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toDouble()

    /** 1234.5 -> "1,234.50"; callers put "¥" in front. */
    fun format(v: Double): String {
        // DecimalFormat is not thread-safe, so each call builds its own.
        val df = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.ROOT))
        df.roundingMode = RoundingMode.HALF_UP
        return df.format(v)
    }
}
