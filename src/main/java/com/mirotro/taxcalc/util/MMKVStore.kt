/*
 * Thin wrapper that stores strings in the default MMKV instance. The kv getter fetches defaultMMKV
 * again on every call, so init must run before any read or write.
 */
package com.mirotro.taxcalc.util

import android.content.Context
import com.tencent.mmkv.MMKV

/** 全局键值存储（MMKV 默认实例）。[init] 须在 Application.onCreate 中调用。 */
object MMKVStore {

    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun init(context: Context) {
        MMKV.initialize(context)
    }

    /**
     * A null from decodeString also falls back to the default.
     */
    fun getString(key: String, default: String): String = kv.decodeString(key, default) ?: default

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    fun remove(key: String) {
        kv.removeValueForKey(key)
    }
}
