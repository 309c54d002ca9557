/*
 * Returns a fixed list of filing-period rows and ignores params entirely. Every call yields the
 * same content in the same order, with caption notes placed last.
 */
package com.mirotro.taxcalc.tool

/** 报税日历入口：不计算，展示个税各项申报期。 */
object TaxCalendarToolCalculator : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> = listOf(
        ResultRow("每月申报期", "每月 1 日至 15 日", RowStyle.HIGHLIGHT),
        ResultRow("工资薪金申报", "单位按月代扣代缴，次月 15 日前申报缴税"),
        ResultRow("全年一次性奖金", "政策延续至 2027-12-31", RowStyle.HIGHLIGHT),
        ResultRow("年度汇算期", "次年 3 月 1 日至 6 月 30 日"),
        ResultRow("汇算办理渠道", "个人所得税 APP 或网页端「综合所得年度汇算」"),
        ResultRow("专项附加扣除", "每年 3 月至 6 月确认下一年度扣除信息"),
        ResultRow("标准工资薪金申报", "次年 5 月 31 日前报送上一年度全员全额薪金明细"),
        ResultRow("提示", "申报期遇法定节假日顺延，以税务机关公告为准", RowStyle.CAPTION),
        ResultRow("免责声明", "计算结果仅供参考，以税务部门最终核算为准", RowStyle.CAPTION),
    )
}
