package com.mirotro.taxcalc.tax

import kotlin.math.max

/**
 * 税率表中的一档：应纳税所得额不超过 [upper] 时适用 [rate]（小数）与速算扣除数 [quickDeduction]。
 * 最后一档的 upper 为 Double.POSITIVE_INFINITY。
 */
data class TaxBracket(val upper: Double, val rate: Double, val quickDeduction: Double)

/** 超额累进税率表，[brackets] 按 upper 升序排列。 */
class TaxTable(val brackets: List<TaxBracket>) {

    /** First bracket whose upper is not below x; zero and negative amounts get the first. */
    fun bracketOf(x: Double): TaxBracket = brackets.firstOrNull { x <= it.upper } ?: brackets.last()

    /** 应纳税额 = 所得额 × 税率 − 速算扣除数，不低于 0，按分取整。 */
    fun taxOf(x: Double): Double {
        val b = bracketOf(x)
        return Money.round(max(0.0, x * b.rate - b.quickDeduction))
    }
}

/** 个人所得税税率表（现行《个人所得税法》附表）。 */
object TaxTables {

    private const val INF = Double.POSITIVE_INFINITY

    /** 综合所得年度税率表（七级，3%~45%），也用于累计预扣法。 */
    val ANNUAL = TaxTable(
        listOf(
            TaxBracket(36_000.0, 0.03, 0.0),
            TaxBracket(144_000.0, 0.10, 2_520.0),
            TaxBracket(300_000.0, 0.20, 16_920.0),
            TaxBracket(420_000.0, 0.25, 31_920.0),
            TaxBracket(660_000.0, 0.30, 52_920.0),
            TaxBracket(960_000.0, 0.35, 85_920.0),
            TaxBracket(INF, 0.45, 181_920.0),
        ),
    )

    /** 按月换算后的综合所得税率表，年终奖单独计税时按「奖金 ÷ 12」查表。 */
    val MONTHLY = TaxTable(
        listOf(
            TaxBracket(3_000.0, 0.03, 0.0),
            TaxBracket(12_000.0, 0.10, 210.0),
            TaxBracket(25_000.0, 0.20, 1_410.0),
            TaxBracket(35_000.0, 0.25, 2_660.0),
            TaxBracket(55_000.0, 0.30, 4_410.0),
            TaxBracket(80_000.0, 0.35, 7_160.0),
            TaxBracket(INF, 0.45, 15_160.0),
        ),
    )

    /** 经营所得税率表（五级，5%~35%）。 */
    val BUSINESS = TaxTable(
        listOf(
            TaxBracket(30_000.0, 0.05, 0.0),
            TaxBracket(90_000.0, 0.10, 1_500.0),
            TaxBracket(300_000.0, 0.20, 10_500.0),
            TaxBracket(500_000.0, 0.30, 40_500.0),
            TaxBracket(INF, 0.35, 65_500.0),
        ),
    )
}
