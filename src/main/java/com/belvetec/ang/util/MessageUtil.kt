package com.belvetec.ang.util

import android.content.Context
import android.content.Intent

object MessageUtil {
    /** Broadcasts [code] under the key "key" to the receivers of [action] in this app. */
    @JvmStatic
    fun sendMessage(context: Context, action: String, code: Int) {
        val intent = Intent(action)
        intent.setPackage(context.packageName)
        intent.putExtra("key", code)
        context.sendBroadcast(intent)
    }
}
