package com.welrovio.openssh

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import com.welrovio.common.DataHolder
import com.welrovio.common.vpnstatus.VpnStatus
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import unnamed.LocalBroadcaster
import unnamed.OpenVpnThread
import unnamed.StateListener
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

// Runs against a real sshd on 127.0.0.1 started by src/test/resources/sshd.sh (needs root and openssh-server).
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OpenSSHServiceTest {
    companion object {
        private const val USER = "rstuntest"
        private const val PASSWORD = "Rs-tun-7secret"
        private var sshd: Process? = null
        private var sshPort = 0

        private fun freePort() = ServerSocket(0).use { it.localPort }

        @BeforeClass @JvmStatic
        fun startSshd() {
            val dir = Files.createTempDirectory("sshd").toFile()
            val script = File(dir, "sshd.sh").apply { writeBytes(OpenSSHServiceTest::class.java.getResource("/sshd.sh")!!.readBytes()) }
            sshPort = freePort()
            sshd = ProcessBuilder("sh", script.path, "$sshPort", dir.path, USER, PASSWORD)
                .redirectErrorStream(true).redirectOutput(File(dir, "sshd.log")).start()
            waitFor("sshd on port $sshPort (log ${dir.path}/sshd.log)", idle = false) {
                runCatching { Socket("127.0.0.1", sshPort).close() }.isSuccess
            }
        }

        @AfterClass @JvmStatic
        fun stopSshd() {
            sshd?.destroy()
        }

        private fun waitFor(what: String, idle: Boolean = true, check: () -> Boolean) {
            val end = System.currentTimeMillis() + 20000
            while (!check()) {
                if (idle) shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
                Thread.sleep(50)
            }
        }
    }

    private val states = CopyOnWriteArrayList<String>()
    private val stateListener = StateListener { state, _, _, _, _ -> states.add(state) }

    @Before
    fun listen() = VpnStatus.addStateListener(stateListener)

    @After
    fun unlisten() = VpnStatus.removeStateListener(stateListener)

    private fun start(password: String = PASSWORD): ServiceController<OpenSSHService> {
        DataHolder.bundle = Bundle().apply {
            putString("titleMain", "Test server")
            putString("connectMethod", "TCP")
            putString("server", "127.0.0.1")
            putInt("serverPort", sshPort)
            putString("username", USER)
            putString("password", password)
        }
        OpenVpnThread.socksPort = freePort()
        states.clear()
        return Robolectric.buildService(OpenSSHService::class.java, Intent()).create().startCommand(0, 1)
    }

    private fun connected(): ServiceController<OpenSSHService> =
        start().also { c -> waitFor("CONNECTED") { c.get().connected } }

    private fun socksConnect(port: Int): Socket {
        val s = Socket("127.0.0.1", OpenVpnThread.socksPort)
        val out = s.getOutputStream()
        val input = DataInputStream(s.getInputStream())
        out.write(byteArrayOf(5, 1, 0))
        assertEquals(0, ByteArray(2).also { input.readFully(it) }[1].toInt())
        out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        assertEquals("SOCKS reply", 0, ByteArray(10).also { input.readFully(it) }[1].toInt())
        return s
    }

    private fun assertTunnelDown(service: OpenSSHService, thread: Thread) {
        thread.join(10000)
        assertFalse(thread.isAlive)
        assertNull(service.tunnel)
        assertFalse(runCatching { Socket("127.0.0.1", OpenVpnThread.socksPort).close() }.isSuccess)
    }

    @Test
    fun startConnectsAndRelaysThroughSocks() {
        val echo = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) }
        }
        val controller = connected()
        val service = controller.get()
        assertTrue(service.connectedSince > 0)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        socksConnect(echo.localPort).use { s ->
            s.getOutputStream().write("ping through ssh\n".toByteArray())
            assertEquals("ping through ssh", s.getInputStream().bufferedReader().readLine())
        }
        val tunnelThread = service.tunnelThread
        controller.destroy()
        assertTunnelDown(service, tunnelThread)
        echo.close()
    }

    @Test
    fun wrongPasswordEndsInAuthFailedAndStops() {
        val controller = start("not-the-password")
        val service = controller.get()
        waitFor("stopSelf") { shadowOf(service).isStoppedBySelf }
        assertTrue(states.contains("AUTH_FAILED"))
        assertFalse(states.contains("CONNECTED"))
        assertFalse(service.connected)
        service.tunnelThread.join(10000)
        assertFalse(service.tunnelThread.isAlive)
        controller.destroy()
    }

    @Test
    fun stopActionLocalBroadcastAndBinderEachStopTheTunnel() {
        val stops = listOf<(ServiceController<OpenSSHService>) -> Unit>(
            { it.withIntent(Intent(it.get(), OpenSSHService::class.java).setAction("::stopTunnelService")).startCommand(0, 2) },
            { LocalBroadcaster.getInstance(it.get()).sendBroadcast(Intent("::stopTunnelService")) },
            {
                val data = Parcel.obtain().apply { writeInterfaceToken("com.welrovio.openssh.aidl.IOpenSSHServiceInternal") }
                val reply = Parcel.obtain()
                assertTrue(it.get().onBind(Intent())!!.transact(1, data, reply, 0))
                reply.readException()
            },
        )
        for ((i, stop) in stops.withIndex()) {
            val controller = connected()
            val service = controller.get()
            val tunnelThread = service.tunnelThread
            stop(controller)
            if (i < 2) {
                // the action and the broadcast stop the service itself; its onDestroy ends the tunnel
                waitFor("stopSelf #$i") { shadowOf(service).isStoppedBySelf }
                controller.destroy()
            }
            assertTunnelDown(service, tunnelThread)
            if (i == 2) controller.destroy()
        }
    }

    @Test
    fun restartBroadcastReconnectsTheTunnel() {
        val controller = connected()
        val service = controller.get()
        val oldThread = service.tunnelThread
        states.clear()
        LocalBroadcaster.getInstance(service).sendBroadcast(Intent(OpenSSHService.RESTART_SERVICE_ACTION))
        waitFor("reconnect") { states.contains("CONNECTED") }
        oldThread.join(10000)
        assertFalse(oldThread.isAlive)
        assertTrue(service.tunnelThread !== oldThread && service.tunnelThread.isAlive)
        val newThread = service.tunnelThread
        controller.destroy()
        assertTunnelDown(service, newThread)
    }
}
