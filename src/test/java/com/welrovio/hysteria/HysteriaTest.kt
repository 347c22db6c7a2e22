/*
 * Tests how HysteriaVpnThread sets up routes and how HysteriaService reacts to MainReceiver
 * broadcasts. The route checks run the thread on the test thread and read the routes back from the
 * log lines that VpnStatus passes to listener. DataHolder.bundle supplies the server address and
 * conf to both. tearDown clears the bundle and removes the listener.
 */
package com.welrovio.hysteria

import android.content.ContextWrapper
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Looper
import com.welrovio.common.DataHolder
import com.welrovio.common.vpnstatus.VpnStatus
import com.welrovio.hysteria.core.HysteriaService
import com.welrovio.hysteria.core.HysteriaVpnThread
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import libhysteria.HysteriaClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import unnamed.LogListener

/** The framework parses address strings with an Android-only InetAddress method; the JVM's parser stands in. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The builder instance being shadowed. Each String overload forwards to its InetAddress
     * overload on it.
     */
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder = real.addAddress(InetAddress.getByName(address), prefix)

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder = real.addRoute(InetAddress.getByName(address), prefix)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class HysteriaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val log = CopyOnWriteArrayList<String>()
    /**
     * Also a ContextWrapper around the application. Log lines go into a thread-safe list.
     */
    private val listener = object : ContextWrapper(app), LogListener {
        override fun onLogMessage(msg: String) {
            log.add(msg)
        }
    }

    @Before
    fun setUp() = VpnStatus.addLogListener(listener)

    @After
    fun tearDown() {
        VpnStatus.removeLogListener(listener)
        DataHolder.bundle = null
    }

    private fun buildRoutes(server: String): List<String> {
        DataHolder.bundle = Bundle().apply { putString("server", server) }
        // Cleared on each call so that each result holds only that run's lines.
        log.clear()
        // establishing fails here (no VPN permission), and stopping it then closes nothing
        HysteriaVpnThread(Robolectric.setupService(HysteriaService::class.java)).apply { run(); interrupt() }
        return log.toList()
    }

    @Test
    fun routesForIpv4AndIpv6Servers() {
        val v4 = buildRoutes("203.0.113.7")
        // An IPv4 server leaves the whole IPv4 space routed and adds no IPv6 routes.
        assertTrue(v4.contains("Routes: 0.0.0.0/0 Routes IPv6: "))
        val masked = v4.single { it.startsWith("Routes excluded: ") }
        assertTrue(masked, masked.startsWith("Routes excluded: ********/32, 10.0.0.0/8"))
        assertFalse(v4.any { it.startsWith("Routes excluded") && it.contains("203.0.113.7") })

        val v6 = buildRoutes("2001:db8::1/128")
        // An IPv6 server given with /128 becomes an IPv6 route and is not at the head of the
        // excluded list.
        assertTrue(v6.contains("Routes: 0.0.0.0/0 Routes IPv6: 2001:db8:0:0:0:0:0:1/128"))
        assertTrue(v6.single { it.startsWith("Routes excluded: ") }.startsWith("Routes excluded: 10.0.0.0/8"))
    }

    @Test
    fun mainReceiverRestartsAndStopsTheService() {
        DataHolder.bundle = Bundle().apply {
            putString("server", "203.0.113.7")
            putString("hysteriaConf", "{\"server\":\"203.0.113.7:443\"}")
        }
        val service = Robolectric.buildService(HysteriaService::class.java, Intent()).create().startCommand(0, 1).get()
        // Starting hands the bundle's hysteriaConf to the client.
        assertEquals("{\"server\":\"203.0.113.7:443\"}", HysteriaClient.config)

        // setPackage limits the broadcast to this app.
        app.sendBroadcast(Intent(MainReceiver.RestartReceiverAction).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // A restart keeps the service running with the same conf.
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertEquals("{\"server\":\"203.0.113.7:443\"}", HysteriaClient.config)

        app.sendBroadcast(Intent(MainReceiver.StopReceiverAction).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Stopping clears the client's conf and leaves the VPN inactive.
        assertNull(HysteriaClient.config)
        assertFalse(VpnStatus.isVpnActive())
    }
}
