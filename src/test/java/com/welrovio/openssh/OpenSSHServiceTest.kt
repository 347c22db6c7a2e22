/*
 * Runs OpenSSHService end to end against a real sshd, started once per class on a free port. The
 * tests cover connecting, SOCKS relaying, failed auth, the three ways to stop, restart, payload
 * and TLS fronts, and the DNSTT path. Each test builds a bundle through
 * ConfigUtil.createConnectionBundle, puts it in DataHolder.bundle and starts the service with
 * Robolectric. waitFor then polls, idling the main looper, until the tunnel thread reports a
 * state. assertTunnelDown is the shared end check, and the class-wide trust store properties let
 * the tunnel accept the test's TLS front.
 */
package com.welrovio.openssh

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.PowerManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bd.rstun.util.ConfigUtil
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.welrovio.common.DataHolder
import com.welrovio.common.domain.Network
import com.welrovio.common.domain.Server
import com.welrovio.common.domain.ServerType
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPowerManager
import unnamed.ConfigValue
import unnamed.LogListener
import unnamed.SshTunnelThread
import unnamed.StateListener
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

// Runs against a real sshd on 127.0.0.1 started by src/test/resources/sshd.sh (needs root and openssh-server).
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OpenSSHServiceTest {
    companion object {
        /**
         * Passed to the script as the account sshd accepts. Any other password is expected to
         * fail.
         */
        private const val USER = "rstuntest"
        private const val PASSWORD = "Rs-tun-7secret"
        private var sshd: Process? = null
        private var sshPort = 0

        /**
         * Binds port 0 to get a port the OS has free, then closes it, so the port is only likely
         * to still be free when used.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        @BeforeClass @JvmStatic
        fun startSshd() {
            val dir = Files.createTempDirectory("sshd").toFile()
            // Copies the script out of the test resources into a temporary directory so sh can run
            // it from a file.
            val script = File(dir, "sshd.sh").apply { writeBytes(OpenSSHServiceTest::class.java.getResource("/sshd.sh")!!.readBytes()) }
            sshPort = freePort()
            // The arguments are port, working directory, user and password. All output goes to
            // sshd.log, which the timeout message names.
            sshd = ProcessBuilder("sh", script.path, "$sshPort", dir.path, USER, PASSWORD)
                .redirectErrorStream(true).redirectOutput(File(dir, "sshd.log")).start()
            trustFront(dir)
            // Polls by opening a TCP connection, without idling the looper since no service runs
            // yet.
            waitFor("sshd on port $sshPort (log ${dir.path}/sshd.log)", idle = false) {
                runCatching { Socket("127.0.0.1", sshPort).close() }.isSuccess
            }
        }

        private lateinit var frontStore: File

        // The TLS front's key, which the tunnel's default trust takes from javax.net.ssl.trustStore.
        private fun trustFront(dir: File) {
            frontStore = File(dir, "front.p12")
            // keytool makes a two-day EC key pair for CN=front.test, the SNI the payload test
            // sends.
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", frontStore.path, "-storepass", "secret",
                "-alias", "front", "-keyalg", "EC", "-dname", "CN=front.test", "-validity", "2").inheritIO().start().waitFor()
            // These properties are JVM-wide, so every later default TLS check in this process
            // trusts the front's certificate.
            System.setProperty("javax.net.ssl.trustStore", frontStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        }

        // Made in the test, where the Android TLS provider is installed.
        private val frontTls by lazy {
            val keys = KeyManagerFactory.getInstance("PKIX", "Conscrypt")
            // The front serves its key from the same PKCS12 store. Null trust managers and a null
            // random take the provider defaults.
            keys.init(KeyStore.getInstance("PKCS12").apply { frontStore.inputStream().use { load(it, "secret".toCharArray()) } }, "secret".toCharArray())
            SSLContext.getInstance("TLS", "Conscrypt").apply { init(keys.keyManagers, null, null) }
        }

        @AfterClass @JvmStatic
        fun stopSshd() {
            sshd?.destroy()
        }

        private fun waitFor(what: String, idle: Boolean = true, check: () -> Boolean) {
            // Every wait gets 20 s. Each poll idles the main looper when asked, so posted service
            // work runs, then sleeps 50 ms.
            val end = System.currentTimeMillis() + 20000
            while (!check()) {
                if (idle) shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
                Thread.sleep(50)
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val states = CopyOnWriteArrayList<String>()
    /**
     * Keeps only the state name, the listener's first argument.
     */
    private val stateListener = StateListener { state, _, _, _, _ -> states.add(state) }

    @Before
    fun listen() = VpnStatus.addStateListener(stateListener)

    @After
    fun unlisten() {
        VpnStatus.removeStateListener(stateListener)
        // Resets the wake lock setting that start() turns on.
        MMKV.defaultMMKV().encode("cpuWakeLock", false)
    }

    /**
     * One server and one network, so both indexes are 0, and the bundle is of SSH type.
     */
    private fun bundleFor(server: Server, network: Network): Bundle = ConfigUtil().apply {
        configJson = Gson().toJson(mapOf("servers" to listOf(server), "networks" to listOf(network), "blockedApps" to listOf<Any>(), "allowedGames" to listOf<Any>()))
        networksArrayJson = "[]"
    }.createConnectionBundle(app, 0, 0, network.method, false, MMKV.defaultMMKV(), ConfigValue(app), server.name, ServerType.SSH)!!

    /**
     * By default the bundle is a plain TCP network straight to sshd, using the given password.
     */
    private fun start(password: String = PASSWORD, bundle: Bundle = bundleFor(Server(name = "Test server", host = "127.0.0.1",
        ssh = Server.Ssh(ssh = sshPort), account = Server.Account(USER, password)), Network("TCP", "Direct", proto = "1"))): ServiceController<OpenSSHService> {
        DataHolder.bundle = bundle
        // With cpuWakeLock on the service takes a wake lock, which assertTunnelDown later requires
        // to be released.
        MMKV.defaultMMKV().encode("cpuWakeLock", true)
        // Each start listens on a newly chosen free SOCKS port.
        SshTunnelThread.socksPort = freePort()
        states.clear()
        return Robolectric.buildService(OpenSSHService::class.java, Intent()).create().startCommand(0, 1)
    }

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Waits for the service's connected flag, then keeps the newest wake lock so its release can
     * be checked later.
     */
    private fun connected(controller: ServiceController<OpenSSHService> = start()): ServiceController<OpenSSHService> =
        controller.also { c -> waitFor("CONNECTED") { c.get().connected }; wakeLock = ShadowPowerManager.getLatestWakeLock() }

    private fun socksConnect(port: Int): Socket {
        val s = Socket("127.0.0.1", SshTunnelThread.socksPort)
        val out = s.getOutputStream()
        val input = DataInputStream(s.getInputStream())
        // The SOCKS5 greeting is version 5, one method, method 0 (no authentication). Byte 1 of
        // the two-byte reply must be 0 to accept it.
        out.write(byteArrayOf(5, 1, 0))
        assertEquals(0, ByteArray(2).also { input.readFully(it) }[1].toInt())
        out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        // An IPv4 reply is 10 bytes long, and byte 1 is the status, 0 for success.
        assertEquals("SOCKS reply", 0, ByteArray(10).also { input.readFully(it) }[1].toInt())
        return s
    }

    private fun assertTunnelDown(service: OpenSSHService, thread: Thread) {
        // Allows 10 s for the tunnel thread to end before the checks.
        thread.join(10000)
        assertFalse(thread.isAlive)
        assertNull(service.tunnel)
        assertFalse(runCatching { Socket("127.0.0.1", SshTunnelThread.socksPort).close() }.isSuccess)
        assertFalse("wake lock released", wakeLock?.isHeld == true)
    }

    @Test
    fun startConnectsAndRelaysThroughSocks() {
        val echo = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) }
        }
        val controller = connected()
        val service = controller.get()
        // connectedSince is set once connected, and the service runs in the foreground with a
        // notification.
        assertTrue(service.connectedSince > 0)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        socksConnect(echo.localPort).use { s ->
            s.getOutputStream().write("ping through ssh\n".toByteArray())
            // The echo server copies everything back, so the line returns through SSH unchanged.
            assertEquals("ping through ssh", s.getInputStream().bufferedReader().readLine())
        }
        val tunnelThread = service.tunnelThread
        controller.destroy()
        assertTunnelDown(service, tunnelThread)
        // a destroyed service no longer hears the traffic
        val last = shadowOf(service).lastForegroundNotification
        VpnStatus.updateByteCount(4096, 2048)
        assertTrue(last === shadowOf(service).lastForegroundNotification)
        echo.close()
    }

    @Test
    fun wrongPasswordEndsInAuthFailedAndStops() {
        val controller = start("not-the-password")
        val service = controller.get()
        // A rejected password makes the service stop itself. states then shows AUTH_FAILED and
        // never CONNECTED.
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
        // Three stop paths are tried in turn, each on a freshly connected service: a start command
        // with the stop action, a local broadcast of the same action, and binder call 1.
        val stops = listOf<(ServiceController<OpenSSHService>) -> Unit>(
            { it.withIntent(Intent(it.get(), OpenSSHService::class.java).setAction("::stopTunnelService")).startCommand(0, 2) },
            { LocalBroadcastManager.getInstance(it.get()).sendBroadcast(Intent("::stopTunnelService")) },
            {
                // The parcel starts with the interface token the binder checks. readException
                // rethrows any error written into the reply.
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
            if (i == 2) {
                // the binder's stop leaves the service; once it is destroyed, its 101 reports the tunnel down
                controller.destroy()
                shadowOf(Looper.getMainLooper()).idle()
                assertFalse(VpnStatus.isVpnActive())
            }
            assertTunnelDown(service, tunnelThread)
        }
    }

    @Test
    fun restartBroadcastReconnectsTheTunnel() {
        val controller = connected()
        val service = controller.get()
        val oldThread = service.tunnelThread
        states.clear()
        LocalBroadcastManager.getInstance(service).sendBroadcast(Intent(OpenSSHService.RESTART_SERVICE_ACTION))
        // The restart replaces the tunnel thread: the new one reaches CONNECTED and the old one
        // ends.
        waitFor("reconnect") { states.contains("CONNECTED") }
        oldThread.join(10000)
        assertFalse(oldThread.isAlive)
        assertTrue(service.tunnelThread !== oldThread && service.tunnelThread.isAlive)
        val newThread = service.tunnelThread
        controller.destroy()
        assertTunnelDown(service, newThread)
    }

    // A payload server, HTTP proxy or TLS front on 127.0.0.1: it keeps what arrives before the SSH banner (up to
    // its blank line), answers it, then relays the connection to sshd.
    private fun front(tls: Boolean, heads: MutableList<String>): ServerSocket {
        val lo = InetAddress.getByName("127.0.0.1")
        val server = if (tls) frontTls.serverSocketFactory.createServerSocket(0, 5, lo) else ServerSocket(0, 5, lo)
        thread(isDaemon = true) {
            while (true) {
                val c = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching {
                        val input = c.getInputStream()
                        val head = StringBuilder()
                        // Reads one byte at a time until a blank line ends an HTTP head, or until
                        // the newline of an SSH banner if the client opened with one. check fails
                        // at end of stream and ends this connection.
                        while (!head.endsWith("\r\n\r\n") && !(head.startsWith("SSH-") && head.endsWith("\n")))
                            head.append(input.read().also { check(it >= 0) }.toChar())
                        val ssh = Socket("127.0.0.1", sshPort)
                        // A client that opens with a banner is already talking SSH, so its banner
                        // is forwarded to sshd. Any other client gets a 200 reply before relaying
                        // starts.
                        if (head.startsWith("SSH-")) ssh.getOutputStream().write(head.toString().toByteArray()) else c.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
                        // An empty entry marks a connection that sent no payload.
                        heads.add(if (head.startsWith("SSH-")) "" else head.toString())
                        // One thread copies client to sshd while this one copies sshd back to the
                        // client.
                        thread(isDaemon = true) { runCatching { input.copyTo(ssh.getOutputStream()) } }
                        ssh.getInputStream().copyTo(c.getOutputStream())
                    }
                }
            }
        }
        return server
    }

    @Test
    fun payloadSslProxyAndWsMethodsSendThePayloadThenRunSsh() {
        val heads = CopyOnWriteArrayList<String>()
        val plain = front(false, heads).localPort
        val tls = front(true, heads).localPort
        // Every port except ssh points at a plain or TLS front, so each method reaches sshd only
        // through one.
        val server = Server(name = "Front", host = "127.0.0.1", wsHost = "ws.test", account = Server.Account(USER, PASSWORD),
            ssh = Server.Ssh(ssh = sshPort, dropbear = plain, proxy = plain, ssl = tls, ws = plain, wss = tls))
        for (method in listOf("TCP + Payload", "SSL", "SSL + Payload", "TCP + Proxy + Payload", "WS + Payload", "WS + SSL + Payload", "WS + SSL + Proxy + Payload")) {
            // The payload's [host_port], [host], [port] and [crlf] are filled in per method. A
            // proxy is set only for methods containing SSL + Proxy, and it points at the TLS
            // front.
            val bundle = bundleFor(server, Network(method, method, payload = "CONNECT [host_port] HTTP/1.1[crlf]Host: [host]:[port][crlf][crlf]",
                sni = "front.test", proxy = Network.Proxy("127.0.0.1", tls).takeIf { method.contains("SSL + Proxy") }, proto = "1"))
            val controller = connected(start(bundle = bundle))
            // A SOCKS connection to the sshd port through the tunnel reads back sshd's own banner,
            // which proves the tunnel runs.
            socksConnect(sshPort).use { assertTrue(it.getInputStream().bufferedReader().readLine().startsWith("SSH-2.0")) }
            val host = if (method.startsWith("WS")) "ws.test" else "127.0.0.1"
            val port = bundle.getInt("serverPort")
            // For example, for WS + Payload with serverPort p, the front must have seen CONNECT
            // ws.test:p HTTP/1.1, a Host line with the same value, and a blank line. Plain SSL
            // sent no head at all.
            assertEquals(method, if (method == "SSL") "" else "CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n\r\n", heads.last())
            val tunnelThread = controller.get().tunnelThread
            controller.destroy()
            assertTunnelDown(controller.get(), tunnelThread)
        }
    }

    @Test
    fun dnsttStartsTheClientStandInAndStopsItWithTheTunnel() {
        val logs = CopyOnWriteArrayList<String>()
        val listener = LogListener { logs.add(it) }
        VpnStatus.addLogListener(listener)
        // The dnstt fields are passed as they stand. The service is expected to log that no DNS
        // tunnel runs and then stop itself.
        val controller = start(bundle = bundleFor(Server(name = "Dns", host = "127.0.0.1", account = Server.Account(USER, PASSWORD),
            ssh = Server.Ssh(ssh = sshPort), dnstt = Server.Dnstt("t.test", "00", "127.0.0.1")), Network("DNSTT", "Dns", proto = "1")))
        waitFor("stopSelf") { shadowOf(controller.get()).isStoppedBySelf }
        VpnStatus.removeLogListener(listener)
        assertTrue(logs.any { it.contains("no DNS tunnel runs here") })
        val tunnelThread = controller.get().tunnelThread
        controller.destroy()
        assertTunnelDown(controller.get(), tunnelThread)
        // No listener may remain on local port 11410 once the tunnel is down.
        assertFalse(runCatching { Socket("127.0.0.1", 11410).close() }.isSuccess)
    }
}
