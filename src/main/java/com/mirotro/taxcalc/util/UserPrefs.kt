/*
 * Stores the signed-in phone number and nickname under two fixed keys in MMKVStore; login state is
 * derived only from whether the phone entry is empty.
 */
package com.mirotro.taxcalc.util

/** 登录状态（MMKV）：手机号与昵称；手机号非空即视为已登录。 */
object UserPrefs {
    private const val KEY_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"

    fun isLoggedIn(): Boolean = getUserPhone().isNotEmpty()

    fun getUserPhone(): String = MMKVStore.getString(KEY_PHONE, "")

    fun getNickname(): String = MMKVStore.getString(KEY_NICKNAME, "")

    fun saveLogin(phone: String, nickname: String) {
        MMKVStore.putString(KEY_PHONE, phone)
        MMKVStore.putString(KEY_NICKNAME, nickname)
    }

    fun clear() {
        MMKVStore.remove(KEY_PHONE)
        MMKVStore.remove(KEY_NICKNAME)
    }

    /** 138****5678 形式；不足 7 位的号码原样返回。 */
    fun maskPhone(phone: String): String =
        if (phone.length < 7) phone else phone.replaceRange(3, phone.length - 4, "*".repeat(phone.length - 7))
}
