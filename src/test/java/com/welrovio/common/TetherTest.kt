/*
 * Starts TetherService on a free local port and checks that it works as an HTTP CONNECT proxy. It
 * must answer the CONNECT, relay bytes both ways to a local echo server, and close its listening
 * socket on destroy.
 */
package com.welrovio.common

import android.content.Intent
import com.tencent.mmkv.MMKV
import com.welrovio.common.services.tether.TetherService
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TetherTest {
    /**
     * The service may not be listening yet, so the client retries every 100 ms for about 5 s. A
     * last attempt then lets any exception through.
     */
    private fun connect(port: Int): Socket {
        repeat(50) {
            try {
                return Socket("127.0.0.1", port)
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        return Socket("127.0.0.1", port)
    }

    @Test
    fun tetherProxyAcceptsAndRelaysConnect() {
        // Binds port 0 to learn a free port, then frees it so the service can take it.
        val port = ServerSocket(0).use { it.localPort }
        MMKV.mmkvWithID("SETTING").encode("tetherPort", port)
        val echo = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // Echoes exactly four bytes, the length of ping.
        thread { echo.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(4)) } }

        val controller = Robolectric.buildService(TetherService::class.java, Intent()).create().startCommand(0, 1)
        connect(port).use { client ->
            client.soTimeout = 5000
            client.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\n\r\n".toByteArray())
            // 39 is the byte length of the expected status line plus the blank line.
            val reply = String(client.getInputStream().readNBytes(39))
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", reply)
            client.getOutputStream().write("ping".toByteArray())
            assertEquals("ping", String(client.getInputStream().readNBytes(4)))
        }
        val service = controller.get()
        controller.destroy()
        assertTrue(service.serverSocket!!.isClosed)
        echo.close()
    }
}
