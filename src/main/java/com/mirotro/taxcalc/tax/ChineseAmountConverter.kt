/*
 * Turns an amount into Chinese uppercase money words. convert rounds to whole cents and splits
 * them into yuan, jiao and fen. It hands the yuan part to integerPart, which recurses on 亿 and 万
 * groups and uses section for each four-digit group. Groups are joined with 零 when the lower group
 * has no leading digit.
 */
package com.mirotro.taxcalc.tax

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 人民币金额转中文大写，按《正确填写票据和结算凭证的基本规定》：
 * 到「元」或「角」为止的写「整」；中间连续的 0 只写一个「零」；负数前加「负」。
 * 例：1,000,005 → 壹佰万零伍元整；10.05 → 壹拾元零伍分；0.5 → 伍角整。
 */
object ChineseAmountConverter {

    private const val DIGITS = "零壹贰叁肆伍陆柒捌玖"
    private val SECTION_UNITS = arrayOf("仟", "佰", "拾", "")

    fun convert(amount: Double): String {
        if (amount.isNaN() || amount.isInfinite()) return "零元整"
        // Round to cents first, so 0.004 reads as 零元整 and -0.004 gets no 负.
        val cents = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).movePointRight(2).toLong()
        // Negation works on the already rounded cents, so the recursive call gets an exact
        // positive value and 负 is added only once.
        if (cents < 0) return "负" + convert(-cents / 100.0)
        val yuan = cents / 100
        val jiao = (cents / 10 % 10).toInt()
        val fen = (cents % 10).toInt()
        if (cents == 0L) return "零元整"

        val sb = StringBuilder()
        if (yuan > 0) sb.append(integerPart(yuan)).append('元')
        when {
            jiao == 0 && fen == 0 -> sb.append('整')
            jiao > 0 -> {
                sb.append(DIGITS[jiao]).append('角')
                if (fen == 0) sb.append('整') else sb.append(DIGITS[fen]).append('分')
            }
            // 有元无角有分：元后写「零」，如 10.05 → 壹拾元零伍分
            else -> {
                if (yuan > 0) sb.append('零')
                sb.append(DIGITS[fen]).append('分')
            }
        }
        return sb.toString()
    }

    /** 整数部分：按亿、万分段递归，低段不满位（有前导 0）时补一个「零」。 */
    private fun integerPart(n: Long): String = when {
        n >= 100_000_000L -> join(integerPart(n / 100_000_000L) + "亿", n % 100_000_000L, 10_000_000L)
        n >= 10_000L -> join(integerPart(n / 10_000L) + "万", n % 10_000L, 1_000L)
        else -> section(n.toInt())
    }

    private fun join(head: String, rest: Long, fullWidth: Long): String = when {
        rest == 0L -> head
        // A rest below fullWidth means the lower group starts with a zero. Example: 10,005 gives
        // the head 壹万 and a rest of 5, which is below 1,000, so 零 is inserted: 壹万零伍.
        rest < fullWidth -> head + "零" + integerPart(rest)
        else -> head + integerPart(rest)
    }

    /** 0 < n < 10000：仟佰拾个四位，中间的一串 0 写一个「零」，末尾的 0 不写。 */
    private fun section(n: Int): String {
        val sb = StringBuilder()
        var pendingZero = false
        var divisor = 1000
        for (unit in SECTION_UNITS) {
            val d = n / divisor % 10
            if (d == 0) {
                // A zero sets pendingZero only after a digit has been written, so leading zeros
                // add nothing. Trailing zeros never emit because no digit follows them. Example:
                // 1,005 gives 壹仟零伍.
                pendingZero = sb.isNotEmpty()
            } else {
                if (pendingZero) sb.append('零')
                sb.append(DIGITS[d]).append(unit)
                pendingZero = false
            }
            divisor /= 10
        }
        return sb.toString()
    }
}
