// Stand-in for Tencent MMKV, a native key-value store that cannot load on the JVM: each id is a
// process-wide in-memory map; only the members the app calls.
package com.tencent.mmkv

import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor(private val values: MutableMap<String, Any>) {

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = decodeBool(key, defaultValue)

    fun encode(key: String, value: Boolean): Boolean = put(key, value)

    fun decodeInt(key: String, defaultValue: Int): Int = (values[key] as? Number)?.toInt() ?: defaultValue

    fun encode(key: String, value: Int): Boolean = put(key, value)

    fun decodeLong(key: String, defaultValue: Long): Long = (values[key] as? Number)?.toLong() ?: defaultValue

    /** decodeLong with the default first: the form the time-credit and import-expiry lines call. */
    fun f(defaultValue: Long, key: String): Long = decodeLong(key, defaultValue)

    fun getLong(defaultValue: Long, key: String): Long = decodeLong(key, defaultValue)

    fun encode(key: String, value: Long): Boolean = put(key, value)

    /** encode with the value first: the form the time-credit and import-expiry lines call. */
    fun l(value: Long, key: String): Boolean = encode(key, value)

    fun decodeString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue

    fun decodeString(key: String): String? = decodeString(key, null)

    /** A null value removes the key. */
    fun encode(key: String, value: String?): Boolean = if (value == null) values.remove(key).let { true } else put(key, value)

    /** The number of stored keys. */
    fun count(): Long = values.size.toLong()

    fun clearAll() = values.clear()

    private fun put(key: String, value: Any): Boolean {
        values[key] = value
        return true
    }

    companion object {
        private val stores = ConcurrentHashMap<String, MMKV>()

        @JvmStatic
        fun mmkvWithID(id: String): MMKV = stores.getOrPut(id) { MMKV(ConcurrentHashMap()) }

        /**
         * The app writes settings here (cpuWakeLock, importValidity) that its services read from
         * "SETTING", so the default store is that one.
         */
        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID("SETTING")
    }
}
