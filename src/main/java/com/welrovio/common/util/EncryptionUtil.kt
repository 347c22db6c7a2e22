/*
 * Reversibly scrambles text. encrypt Base64-encodes the bytes without padding, reverses the
 * string, adds key to each char code and appends "==". decrypt undoes those steps in reverse order
 * and needs the same key.
 */
package com.welrovio.common.util

import android.util.Base64

object EncryptionUtil {


    fun encrypt(key: Int, cnt: String): String {
        val bytes = cnt.toByteArray()
        val cntEnc = Base64.encodeToString(bytes, Base64.NO_PADDING)
        val cntEncRev = StringBuffer(cntEnc).reverse().toString()
        val shifted = StringBuilder()
        for (c in cntEncRev) {
            shifted.append((c.code + key).toChar())
        }
        return shifted.append("==").toString()
    }

    fun decrypt(key: Int, cnt: String): String {
        // Drops every "==" before shifting back.
        val strA = cnt.replace("==", "")
        val shifted = StringBuilder()
        for (c in strA.indices) {
            shifted.append((strA[c].code - key).toChar())
        }
        val reversed = StringBuffer(shifted.toString()).reverse().toString()
        val decoded = Base64.decode(reversed, Base64.NO_PADDING)
        return String(decoded)
    }

}
