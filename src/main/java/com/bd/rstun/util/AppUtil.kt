package com.bd.rstun.util

import android.content.Context
import android.provider.Settings

object AppUtil {
    /** Set when the server or network files changed, so the home screen reloads its lists. */
    @JvmField var serversUpdated = false
    @JvmField var networksUpdated = false

    /**
     * Key of EncryptionUtil for a seed. It stays in 20..69, so no shifted Base64 character
     * becomes "=" and the "==" end marker stays unique.
     */
    @JvmStatic
    fun getKey(context: Context, seed: String): Int = 20 + Math.floorMod(seed.hashCode(), 50)

    /** Password put in place of the "@:@" marker of a server account: this device's id. */
    @JvmStatic
    fun getPassword(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
