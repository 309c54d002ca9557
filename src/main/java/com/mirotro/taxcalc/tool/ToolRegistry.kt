/*
 * Builds a fixed catalogue of calculator tools, each a ToolSpec that pairs input field
 * descriptions with a calculate object that reads those inputs by the KEY_ constants below. The
 * private list is filled once, on first use of the object, by calling each factory in turn. find,
 * allForToolbox and byCategory all read that one list. Select fields store choices as Double
 * values: enum ordinals, list indexes into SocialInsuranceCalculator.PROFILES, or literal codes.
 * Each calculator must map those values back in the same way. The helpers at the end turn worker
 * categories, yuan amounts and rates into display text.
 */
package com.mirotro.taxcalc.tool

import com.mirotro.taxcalc.R
import com.mirotro.taxcalc.tax.FundWithdrawalScenario
import com.mirotro.taxcalc.tax.Money
import com.mirotro.taxcalc.tax.SocialInsuranceCalculator
import com.mirotro.taxcalc.tax.WorkerCategory

/**
 * 工具目录。每个工具通过字段描述 + 计算函数注册。
 */
object ToolRegistry {

    private const val DISCLAIMER = "计算结果仅供参考，以税务部门最终核算为准"

    // 字段 id 常量（计算函数按此取值）
    const val KEY_INCOME = "income"
    /**
     * KEY_INCOME is reused for every single-amount tool, including dividends, prizes and the
     * amount_cn converter. Each calculator therefore reads that key whatever its label says.
     */
    const val KEY_COST = "cost"
    const val KEY_NET_TARGET = "net_target"
    const val KEY_SOCIAL = "social"
    const val KEY_SPECIAL = "special"
    const val KEY_COMPOUND = "compound"
    /**
     * Retirement age in whole years for the pension tool, entered through an INT field but held as
     * a Double like every field value.
     */
    const val KEY_AGE = "age"
    const val KEY_MONTHS = "months"
    const val KEY_SALARY = "salary"
    /**
     * Shared by the social insurance and fund withdrawal tools. The value is a position in
     * SocialInsuranceCalculator.PROFILES, so 0.0 means the first profile.
     */
    const val KEY_CITY = "city"
    const val KEY_FUND_RATE = "fund_rate"
    const val KEY_MONTHS_SERVED = "months_served"
    const val KEY_PENSION_BASE = "pension_base"

    /**
     * Shared by the deposit and car loan tools. Each ToolSpec carries its own field list, so the
     * same key does not mix their inputs.
     */
    const val KEY_PRINCIPAL = "principal"
    const val KEY_DEPOSIT_RATE = "deposit_rate"
    const val KEY_DEPOSIT_MONTHS = "deposit_months"
    const val KEY_LOAN_RATE = "loan_rate"
    const val KEY_LOAN_MONTHS = "loan_months"

    const val KEY_BIRTH_YEAR = "birth_year"
    const val KEY_BIRTH_MONTH = "birth_month"

    /**
     * Holds a WorkerCategory ordinal as a Double. Reordering that enum changes which category a
     * stored value picks.
     */
    const val KEY_CATEGORY = "category"

    const val KEY_FUND_BALANCE = "fund_balance"
    const val KEY_FUND_MONTHLY = "fund_monthly"
    /**
     * Holds a FundWithdrawalScenario ordinal, so its meaning also follows the enum's declaration
     * order.
     */
    const val KEY_FUND_SCENARIO = "fund_scenario"

    /**
     * Registration order sets the order of all() and byCategory, and the order find scans in. If
     * two specs shared an id, find would return only the earlier one.
     */
    private val all: List<ToolSpec> = listOf(
        laborTool(),
        manuscriptTool(),
        royaltyTool(),
        incidentalTool(),
        dividendTool(),
        businessTool(),
        amountChineseTool(),
        retirementAgeTool(),
        retirementPensionTool(),
        socialInsuranceTool(),
        reverseSalaryTool(),
        taxRateTableTool(),
        depositTool(),
        carLoanTool(),
        fundWithdrawalTool(),
        taxCalendarTool()
    )

    /** 工具箱卡片显示顺序，仅决定列表显示序。 */
    private val toolboxDisplayOrder: List<String> = listOf(
        "tax_calendar", "deposit",
        "reverse_salary", "fund_withdrawal", "car_loan", "social_insurance",
        "labor", "manuscript", "royalty", "incidental",
        "retirement_pension", "retirement_age", "dividend", "business",
        "amount_cn", "tax_rate_table"
    )

    /**
     * Linear scan over the 16 registered specs; returns null for an unknown id rather than
     * throwing.
     */
    fun find(id: String): ToolSpec? = all.firstOrNull { it.id == id }

    /**
     * Returns registration order, not display order. allForToolbox drops any id missing from
     * toolboxDisplayOrder, so a tool added to all alone is reachable here and by find, but not in
     * the toolbox view.
     */
    fun all(): List<ToolSpec> = all

    /** 工具箱视图：按 toolboxDisplayOrder 顺序返回，跳过未注册的 id。 */
    fun allForToolbox(): List<ToolSpec> =
        toolboxDisplayOrder.mapNotNull { find(it) }

    /**
     * Keeps registration order. For example, FINANCE yields amount_cn, social_insurance,
     * reverse_salary, deposit, car_loan, fund_withdrawal, and DAILY yields retirement_age then
     * retirement_pension.
     */
    fun byCategory(category: ToolCategory): List<ToolSpec> =
        all.filter { it.category == category }

    // —— 个税 / 收入 ——

    private fun laborTool() = ToolSpec(
        id = "labor",
        titleRes = R.string.tool_labor_title,
        iconRes = R.drawable.ic_tool_labor_feilian,
        summaryRes = R.string.tool_labor_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_income, FieldType.AMOUNT, defaultValue = 10000.0)
        ),
        calculate = LaborToolRows
    )

    /**
     * Same single-field shape as the labor tool, but with a default of 5000 instead of 10000.
     */
    private fun manuscriptTool() = ToolSpec(
        id = "manuscript",
        titleRes = R.string.tool_manuscript_title,
        iconRes = R.drawable.ic_tool_manuscript_feilian,
        summaryRes = R.string.tool_manuscript_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_income, FieldType.AMOUNT, defaultValue = 5000.0)
        ),
        calculate = ManuscriptToolRows
    )

    /**
     * One amount field under KEY_INCOME, handled by RoyaltyToolRows.
     */
    private fun royaltyTool() = ToolSpec(
        id = "royalty",
        titleRes = R.string.tool_royalty_title,
        iconRes = R.drawable.ic_tool_royalty_feilian,
        summaryRes = R.string.tool_royalty_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_income, FieldType.AMOUNT, defaultValue = 10000.0)
        ),
        calculate = RoyaltyToolRows
    )

    /**
     * The label says prize income, but the value is still stored under KEY_INCOME.
     */
    private fun incidentalTool() = ToolSpec(
        id = "incidental",
        titleRes = R.string.tool_incidental_title,
        iconRes = R.drawable.ic_tool_incidental_feilian,
        summaryRes = R.string.tool_incidental_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_prize_income, FieldType.AMOUNT, defaultValue = 10000.0)
        ),
        calculate = IncidentalToolRows
    )

    /**
     * Dividend income, again read under KEY_INCOME, with a default of 20000.
     */
    private fun dividendTool() = ToolSpec(
        id = "dividend",
        titleRes = R.string.tool_dividend_title,
        iconRes = R.drawable.ic_tool_dividend_feilian,
        summaryRes = R.string.tool_dividend_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_dividend_income, FieldType.AMOUNT, defaultValue = 20000.0)
        ),
        calculate = DividendRows
    )

    /**
     * Takes annual income and cost as two separate amounts. With the defaults, the calculator
     * receives 300000 and 100000.
     */
    private fun businessTool() = ToolSpec(
        id = "business",
        titleRes = R.string.tool_business_title,
        iconRes = R.drawable.ic_tool_business_feilian,
        summaryRes = R.string.tool_business_summary,
        category = ToolCategory.TAX,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_annual_business_income, FieldType.AMOUNT, defaultValue = 300000.0),
            FieldSpec(KEY_COST, R.string.field_cost, FieldType.AMOUNT, defaultValue = 100000.0)
        ),
        calculate = BusinessRows
    )

    /**
     * Filed under FINANCE although it computes no tax. The number to convert arrives under
     * KEY_INCOME.
     */
    private fun amountChineseTool() = ToolSpec(
        id = "amount_cn",
        titleRes = R.string.tool_amount_cn_title,
        iconRes = R.drawable.ic_tool_amount_cn_feilian,
        summaryRes = R.string.tool_amount_cn_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_INCOME, R.string.field_amount, FieldType.AMOUNT, defaultValue = 123456.78)
        ),
        calculate = AmountChineseRows
    )

    /**
     * Year and month are INT fields but still arrive as Doubles, such as 1980.0 and 1.0. The
     * category options are built from WorkerCategory.values(), so default 0.0 selects the first
     * declared constant.
     */
    private fun retirementAgeTool() = ToolSpec(
        id = "retirement_age",
        titleRes = R.string.tool_retirement_age_title,
        iconRes = R.drawable.ic_tool_retirement_feilian,
        summaryRes = R.string.tool_retirement_age_summary,
        category = ToolCategory.DAILY,
        fields = listOf(
            FieldSpec(KEY_BIRTH_YEAR, R.string.field_birth_year, FieldType.INT, defaultValue = 1980.0, suffix = "年"),
            FieldSpec(KEY_BIRTH_MONTH, R.string.field_birth_month, FieldType.INT, defaultValue = 1.0, suffix = "月"),
            FieldSpec(
                KEY_CATEGORY, R.string.field_worker_category, FieldType.SELECT, defaultValue = 0.0,
                options = WorkerCategory.values().map { SelectOption(it.ordinal.toDouble(), it.displayName()) }
            )
        ),
        calculate = RetirementAgeToolRows
    )

    /**
     * Months served defaults to 360, that is 30 years of 12 months. The base is an amount and the
     * age is whole years.
     */
    private fun retirementPensionTool() = ToolSpec(
        id = "retirement_pension",
        titleRes = R.string.tool_pension_title,
        iconRes = R.drawable.ic_tool_pension_feilian,
        summaryRes = R.string.tool_pension_summary,
        category = ToolCategory.DAILY,
        fields = listOf(
            FieldSpec(KEY_AGE, R.string.field_retire_age, FieldType.INT, defaultValue = 60.0, suffix = "岁"),
            FieldSpec(KEY_PENSION_BASE, R.string.field_contribution_base, FieldType.AMOUNT, defaultValue = 8000.0),
            FieldSpec(KEY_MONTHS_SERVED, R.string.field_months_served, FieldType.INT, defaultValue = 360.0, suffix = "个月")
        ),
        calculate = RetirementPensionToolRows
    )

    /**
     * City options are indexed in PROFILES order, so the option value is the list index, not a
     * city code. The fund rate is a PERCENT field holding 12.0 for 12 percent, unlike the fraction
     * that percent() expects.
     */
    private fun socialInsuranceTool() = ToolSpec(
        id = "social_insurance",
        titleRes = R.string.tool_social_title,
        iconRes = R.drawable.ic_tool_social_feilian,
        summaryRes = R.string.tool_social_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_SALARY, R.string.field_monthly_salary, FieldType.AMOUNT, defaultValue = 15000.0),
            FieldSpec(
                KEY_CITY, R.string.field_city, FieldType.SELECT, defaultValue = 0.0,
                options = SocialInsuranceCalculator.PROFILES.mapIndexed { i, p ->
                    SelectOption(i.toDouble(), p.cityName)
                }
            ),
            FieldSpec(KEY_FUND_RATE, R.string.field_fund_rate, FieldType.PERCENT, defaultValue = 12.0, suffix = "%")
        ),
        calculate = SocialInsuranceToolCalculator
    )

    /**
     * Four inputs: target net pay, the social amount, the special deduction, and a month count
     * that defaults to 12.
     */
    private fun reverseSalaryTool() = ToolSpec(
        id = "reverse_salary",
        titleRes = R.string.tool_reverse_title,
        iconRes = R.drawable.ic_tool_reverse_feilian,
        summaryRes = R.string.tool_reverse_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_NET_TARGET, R.string.field_net_target, FieldType.AMOUNT, defaultValue = 15000.0),
            FieldSpec(KEY_SOCIAL, R.string.field_social, FieldType.AMOUNT, defaultValue = 2000.0),
            FieldSpec(KEY_SPECIAL, R.string.field_special_deduction, FieldType.AMOUNT, defaultValue = 1000.0),
            FieldSpec(KEY_MONTHS, R.string.field_months, FieldType.INT, defaultValue = 12.0, suffix = "个月")
        ),
        calculate = ReverseSalaryToolRows
    )

    // —— 参考 ——

    private fun taxRateTableTool() = ToolSpec(
        id = "tax_rate_table",
        titleRes = R.string.tool_rate_table_title,
        iconRes = R.drawable.ic_tool_rate_table_feilian,
        summaryRes = R.string.tool_rate_table_summary,
        category = ToolCategory.TAX,
        fields = emptyList(),
        calculate = TaxRateTableToolCalculator
    )

    /**
     * The compound options use literal codes, 0.0 for simple and 1.0 for monthly compounding, not
     * enum ordinals. DepositRows must test those exact values. The rate is entered as a percent,
     * for example 2.6.
     */
    private fun depositTool() = ToolSpec(
        id = "deposit",
        titleRes = R.string.tool_deposit_title,
        iconRes = R.drawable.ic_tool_deposit_feilian,
        summaryRes = R.string.tool_deposit_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_PRINCIPAL, R.string.field_deposit_principal, FieldType.AMOUNT, defaultValue = 100000.0),
            FieldSpec(KEY_DEPOSIT_RATE, R.string.field_deposit_rate, FieldType.PERCENT, defaultValue = 2.6, suffix = "%"),
            FieldSpec(KEY_DEPOSIT_MONTHS, R.string.field_deposit_months, FieldType.INT, defaultValue = 12.0, suffix = "个月"),
            FieldSpec(
                KEY_COMPOUND, R.string.field_deposit_compound, FieldType.SELECT, defaultValue = 0.0,
                options = listOf(
                    SelectOption(0.0, "单利（到期一次性还本付息）"),
                    SelectOption(1.0, "按月复利")
                )
            )
        ),
        calculate = DepositRows
    )

    /**
     * Reuses KEY_PRINCIPAL and has its own rate and term keys, so deposit and loan inputs never
     * overlap. The rate is entered as a percent, such as 3.5, over 36 months by default.
     */
    private fun carLoanTool() = ToolSpec(
        id = "car_loan",
        titleRes = R.string.tool_car_loan_title,
        iconRes = R.drawable.ic_tool_car_loan_feilian,
        summaryRes = R.string.tool_car_loan_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_PRINCIPAL, R.string.field_car_loan_amount, FieldType.AMOUNT, defaultValue = 100000.0),
            FieldSpec(KEY_LOAN_RATE, R.string.field_car_loan_rate, FieldType.PERCENT, defaultValue = 3.5, suffix = "%"),
            FieldSpec(KEY_LOAN_MONTHS, R.string.field_car_loan_months, FieldType.INT, defaultValue = 36.0, suffix = "个月")
        ),
        calculate = CarLoanRows
    )

    /**
     * Balance and monthly amount are plain amounts. Both select fields default to 0.0, the first
     * city profile and the first declared scenario.
     */
    private fun fundWithdrawalTool() = ToolSpec(
        id = "fund_withdrawal",
        titleRes = R.string.tool_fund_withdraw_title,
        iconRes = R.drawable.ic_tool_fund_withdraw_feilian,
        summaryRes = R.string.tool_fund_withdraw_summary,
        category = ToolCategory.FINANCE,
        fields = listOf(
            FieldSpec(KEY_FUND_BALANCE, R.string.field_fund_balance, FieldType.AMOUNT, defaultValue = 50000.0),
            FieldSpec(KEY_FUND_MONTHLY, R.string.field_fund_monthly, FieldType.AMOUNT, defaultValue = 2000.0),
            // 与社保测算共用同一套城市档案
            FieldSpec(
                KEY_CITY, R.string.field_city, FieldType.SELECT, defaultValue = 0.0,
                options = SocialInsuranceCalculator.PROFILES.mapIndexed { i, p ->
                    SelectOption(i.toDouble(), p.cityName)
                }
            ),
            // FundWithdrawalScenario 的 ordinal 即 KEY_FUND_SCENARIO 的取值
            FieldSpec(
                KEY_FUND_SCENARIO, R.string.field_fund_scenario, FieldType.SELECT, defaultValue = 0.0,
                options = FundWithdrawalScenario.values().map { SelectOption(it.ordinal.toDouble(), it.displayName) }
            )
        ),
        calculate = FundWithdrawalRows
    )

    /**
     * Like the rate table, it has no fields, so its calculator receives no user input.
     */
    private fun taxCalendarTool() = ToolSpec(
        id = "tax_calendar",
        titleRes = R.string.tool_calendar_title,
        iconRes = R.drawable.ic_tool_calendar_feilian,
        summaryRes = R.string.tool_calendar_summary,
        category = ToolCategory.TAX,
        fields = emptyList(),
        calculate = TaxCalendarToolCalculator
    )

    // —— 显示辅助 ——

    internal fun WorkerCategory.displayName(): String = when (this) {
        // An exhaustive when over the enum, with no else branch. A new WorkerCategory constant
        // will not compile until it gets its own label here.
        WorkerCategory.MALE_SIXTY -> "男职工 / 原 60 岁女职工"
        WorkerCategory.FEMALE_FIFTY -> "原 50 岁女职工（灵活就业等）"
        WorkerCategory.FEMALE_FIFTY_FIVE -> "原 55 岁女职工"
    }

    /**
     * Prefixes the yuan sign to whatever Money.format returns. Grouping and decimals follow Money.
     */
    internal fun yuan(value: Double): String = "¥" + Money.format(value)
    /**
     * rate is a fraction, not a percent. It is scaled by 100 and Money.round keeps two-decimal
     * percent precision. For example, 0.0325 is shown as 3.25.
     */
    internal fun percent(rate: Double): String = "${Money.round(rate * 100)}%"
}
