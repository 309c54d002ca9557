/*
 * Opens the local MMKVStore once when the application process starts.
 */
package com.mirotro.taxcalc

import android.app.Application
import com.mirotro.taxcalc.util.MMKVStore

/** 应用入口：启动时打开本地存储。 */
class TaxCalcApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
    }
}
