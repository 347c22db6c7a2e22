package com.welrovio.common.util

import android.util.Base64

object EncryptionUtil {


    fun encrypt(key: Int, cnt: String): String {
        val b = cnt.toByteArray()
        val cntEnc = Base64.encodeToString(b, Base64.NO_PADDING)
        val cntEncRev = StringBuffer(cntEnc).reverse().toString()
        val t = StringBuilder()
        for (c in cntEncRev) {
            t.append((c.code + key).toChar())
        }
        return t.append("==").toString()
    }

    fun decrypt(key: Int, cnt: String): String {
        val strA = cnt.replace("==", "")
        val t = StringBuilder()
        for (c in strA.indices) {
            t.append((strA[c].code - key).toChar())
        }
        val t2 = StringBuffer(t.toString()).reverse().toString()
        val h = Base64.decode(t2, Base64.NO_PADDING)
        return String(h)
    }

}
