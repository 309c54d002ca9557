/*
 * Tests that ChineseAmountConverter writes amounts in the uppercase numerals used on bills,
 * covering zero placement, 整 endings and negative amounts.
 */
package com.mirotro.taxcalc.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class ChineseAmountConverterTest {

    @Test
    fun zerosFollowBillWritingRules() {
        // Each pair runs through one conversion. The cases cover zeros inside and across the 万 and
        // 亿 groups, amounts with only 角, and zero itself.
        mapOf(
            1_000_005.0 to "壹佰万零伍元整",
            100_000.0 to "壹拾万元整",
            10.05 to "壹拾元零伍分",
            0.5 to "伍角整",
            0.0 to "零元整",
            1_010.10 to "壹仟零壹拾元壹角整",
            101_000.0 to "壹拾万壹仟元整",
            100_001_000.0 to "壹亿零壹仟元整",
        ).forEach { (amount, expected) -> assertEquals(expected, ChineseAmountConverter.convert(amount)) }
    }

    @Test
    fun negativeIsPrefixedAfterRoundingToCents() {
        // −0.049 rounds to −0.05 before conversion, so only 伍分 remains, with the 负 prefix and no
        // 整.
        assertEquals("负伍分", ChineseAmountConverter.convert(-0.049))
    }
}
