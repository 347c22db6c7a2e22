package com.welrovio.hysteria.utils

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * forEachLine blocks until the stream ends and closes the reader when it returns.
 */
object TunnelUtils {
    // Passes each line of the stream to the logger; read errors are ignored.
    @JvmStatic
    fun readLines(stream: InputStream?, logger: (String) -> Unit) =
        try {
            InputStreamReader(stream, Charsets.UTF_8)
                .buffered().forEachLine(logger)
        } catch (e: IOException) {
        }
}
