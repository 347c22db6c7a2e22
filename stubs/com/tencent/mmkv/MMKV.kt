// Stand-in for Tencent MMKV, a native key-value store that cannot load on the JVM: each id is a
// process-wide in-memory map; only the members the app calls, under the names it calls them by.
package com.tencent.mmkv

import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor(private val values: MutableMap<String, Any>) {

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = decodeBool(key, defaultValue)

    fun b(key: String, defaultValue: Boolean): Boolean = decodeBool(key, defaultValue)

    fun n(key: String, value: Boolean): Boolean = put(key, value)

    fun e(defaultValue: Int, key: String): Int = (values[key] as? Number)?.toInt() ?: defaultValue

    fun k(value: Int, key: String): Boolean = put(key, value)

    fun f(defaultValue: Long, key: String): Long = (values[key] as? Number)?.toLong() ?: defaultValue

    fun getLong(defaultValue: Long, key: String): Long = f(defaultValue, key)

    fun l(value: Long, key: String): Boolean = put(key, value)

    fun h(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue

    fun g(key: String): String? = h(key, null)

    fun m(key: String, value: String?): Boolean = if (value == null) values.remove(key).let { true } else put(key, value)

    /** The number of stored keys (MMKV.count). */
    fun d(): Long = values.size.toLong()

    fun clearAll() = values.clear()

    private fun put(key: String, value: Any): Boolean {
        values[key] = value
        return true
    }

    companion object {
        private val stores = ConcurrentHashMap<String, MMKV>()

        @JvmStatic
        fun mmkvWithID(id: String): MMKV = stores.getOrPut(id) { MMKV(ConcurrentHashMap()) }

        @JvmStatic
        fun r(id: String): MMKV = mmkvWithID(id)

        /**
         * The app writes settings here (cpuWakeLock, importValidity) that its services read from
         * "SETTING", so the default store is that one.
         */
        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID("SETTING")
    }
}
