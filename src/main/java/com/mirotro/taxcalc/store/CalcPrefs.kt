/*
 * Keeps calculator inputs as strings in MMKVStore through a small property delegate. Each
 * delegated property registers its key in a shared list when the object initialises. It reads by
 * parsing the stored string and falling back to its default, and it writes with toString. The
 * deduction input is stored separately as Gson JSON under its own key, and reset removes every
 * registered key.
 */
package com.mirotro.taxcalc.store

import com.google.gson.Gson
import com.mirotro.taxcalc.tax.DeductionCalculator
import com.mirotro.taxcalc.tax.DeductionInput
import com.mirotro.taxcalc.tax.SocialInsuranceCalculator
import com.mirotro.taxcalc.util.MMKVStore
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 计算偏好（MMKV）：首页工资、社保、已缴月份、城市，房贷试算字段与专项附加扣除。
 * 未保存过的项读出首次默认值；无法解析的值同样按默认值处理。
 */
object CalcPrefs {

    private const val KEY_DEDUCTION = "prefs_deduction_input"
    private val gson = Gson()
    /**
     * Starts with the deduction key, and each pref() call appends its own key, so reset() can
     * remove them all. This list must be declared before the delegated properties, because their
     * initialisers append to it while the object is being set up.
     */
    private val keys = mutableListOf(KEY_DEDUCTION)

    var monthlySalary by pref("prefs_monthly_salary", 10000.0, String::toDoubleOrNull)
    var socialInsuranceMonthly by pref("prefs_social_monthly", 1000.0, String::toDoubleOrNull)
    var monthsPaid by pref("prefs_months_paid", 1, String::toIntOrNull)
    /**
     * An empty stored string maps to null here, so an unsaved city reads back as the first
     * profile's name.
     */
    var cityName by pref("prefs_city_name", SocialInsuranceCalculator.PROFILES.first().cityName) { it.ifEmpty { null } }
    var loanAmount by pref("prefs_loan_amount", 1000000.0, String::toDoubleOrNull)
    var housePrice by pref("prefs_house_price", 30000.0, String::toDoubleOrNull)
    var houseArea by pref("prefs_house_area", 90.0, String::toDoubleOrNull)
    var downPaymentRatio by pref("prefs_down_payment_ratio", 30.0, String::toDoubleOrNull)
    var rateParam by pref("prefs_rate_param", 0.0, String::toDoubleOrNull)
    var loanYears by pref("prefs_loan_years", 30, String::toIntOrNull)
    var firstPaymentMonth by pref("prefs_first_payment_month", 1, String::toIntOrNull)
    var fundAmount by pref("prefs_fund_amount", 500000.0, String::toDoubleOrNull)

    /**
     * A missing key gives an empty string, for which Gson returns null. A malformed value throws,
     * and runCatching turns that into null. Both cases end in a fresh DeductionInput with all
     * defaults.
     */
    fun loadDeductionInput(): DeductionInput = runCatching {
        gson.fromJson(MMKVStore.getString(KEY_DEDUCTION, ""), DeductionInput::class.java)
    }.getOrNull() ?: DeductionInput()

    fun saveDeductionInput(input: DeductionInput) {
        MMKVStore.putString(KEY_DEDUCTION, gson.toJson(input))
    }

    /** 已保存专项附加扣除的月合计（首页「专项附加扣除」字段的默认值）。 */
    fun loadDeductionMonthlyTotal(): Double = DeductionCalculator.calculate(loadDeductionInput()).monthlyTotal

    /** 清除全部偏好，之后各项重新读出首次默认值。 */
    fun reset() {
        keys.forEach { MMKVStore.remove(it) }
    }

    private fun <T> pref(key: String, default: T, parse: (String) -> T?): ReadWriteProperty<Any?, T> {
        keys += key
        return object : ReadWriteProperty<Any?, T> {
            /**
             * Example: if "abc" is stored under the monthsPaid key, toIntOrNull returns null, so
             * the getter yields the default 1.
             */
            override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                parse(MMKVStore.getString(key, "")) ?: default

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                MMKVStore.putString(key, value.toString())
            }
        }
    }
}
