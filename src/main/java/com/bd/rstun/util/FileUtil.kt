package com.bd.rstun.util

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.io.IOException

object FileUtil {
    /** Text of the file [name] in the app's files dir, or null when it is missing or unreadable. */
    @JvmStatic
    fun readFile(context: Context, name: String): String? {
        val file = File(context.filesDir, name)
        if (!file.exists()) return null
        return try {
            file.readText()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun writeFile(context: Context, dir: String, name: String, append: Boolean, text: String): Boolean {
        return try {
            File(dir).mkdirs()
            FileWriter(File(dir, name), append).use { it.write(text) }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}
