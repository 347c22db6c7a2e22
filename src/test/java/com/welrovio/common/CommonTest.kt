/*
 * Exercises three shared pieces: route computation in NetworkSpace, the way VpnStatus fans out
 * state, log and byte counts to listeners, and how TimerService spends stored time credit.
 * VpnStatus is global. The listener test therefore first resets it through notifyStopped and ends
 * by setting NOPROCESS, and the timer test removes its listener. All listeners write strings into
 * one events list, so ordering across kinds is checked by comparing that list.
 */
package com.welrovio.common

import android.os.Looper
import com.tencent.mmkv.MMKV
import com.welrovio.common.services.TimerService
import com.welrovio.common.tunnel.utils.NetworkSpace
import com.welrovio.common.vpnstatus.VpnStatus
import java.net.Inet6Address
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ByteCountListener
import unnamed.CidrIp
import unnamed.ConnectionLevel
import unnamed.IpAddress
import unnamed.LogListener
import unnamed.StateListener

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    private val events = ArrayList<String>()
    private val state = StateListener { s, m, _, level, _ -> events.add("state $s $m $level") }
    private val log = object : LogListener {
        override fun onLogMessage(msg: String) { events.add("log $msg") }
        override fun onClear() { events.add("clear") }
    }
    private val bytes = ByteCountListener { i, o, di, dout -> events.add("bytes $i $o $di $dout") }

    /**
     * Builds a single IPv4 host unless a prefix length is given, marked as included.
     */
    private fun v4(ip: String, len: Int = 32) = IpAddress(CidrIp(ip, len, 1), true)

    @Test
    fun routeSetsLongestPrefixDecidesAndPositiveListCoversIncludedOnly() {
        val space = NetworkSpace().apply {
            addIp(CidrIp("0.0.0.0", 0, 1), true)
            addIp(CidrIp("10.0.0.0", 8, 1), false)
            addIp(CidrIp("10.1.2.3", 16, 1), true) // host bits are dropped: 10.1.0.0/16
            addIp(CidrIp("192.168.1.5", 32, 1), false)
            addIp(CidrIp("10.0.0.0", 8, 1), true) // the first entry for a network stays
        }
        assertEquals("[10.0.0.0/8, 192.168.1.5/32]", space.getNetworks(false).toString())
        val routes = space.getPositiveIpList()
        fun covered(ip: String) = routes.any { it.containsNet(v4(ip)) }
        for (ip in listOf("8.8.8.8", "10.1.200.1", "192.168.1.4", "192.168.1.6", "255.255.255.255")) assertTrue(ip, covered(ip))
        for (ip in listOf("10.0.0.1", "10.2.0.0", "10.255.255.255", "192.168.1.5")) assertFalse(ip, covered(ip))
        assertTrue(routes.contains(v4("10.1.0.0", 16)))
        // No two positive routes contain each other, so the list splits the included space into
        // non-overlapping prefixes.
        routes.forEach { a -> routes.forEach { b -> assertTrue("$a overlaps $b", a === b || !a.containsNet(b)) } }
        assertTrue(v4("224.0.0.0", 3).containsNet(v4("239.1.1.1")))

        val v6 = NetworkSpace()
        v6.ipAddresses.add(IpAddress(InetAddress.getByName("2001:db8::1") as Inet6Address, 64))
        val r6 = v6.getPositiveIpList().single()
        assertEquals("2001:db8:0:0:0:0:0:0/64", r6.toString())
        assertFalse(r6.containsNet(v4("0.0.0.0", 0)))
    }

    @Test
    fun vpnStatusFansOutToListenersUntilRemoved() {
        VpnStatus.notifyStopped(Robolectric.buildService(TimerService::class.java).get())
        VpnStatus.addStateListener(state)
        VpnStatus.addLogListener(log)
        VpnStatus.addByteCountListener(bytes)
        // Adding a listener replays the current state and byte counts at once, so the first two
        // events come from registration.
        assertEquals(listOf("state NOPROCESS  LEVEL_NOTCONNECTED", "bytes 0 0 0 0"), events)
        events.clear()

        VpnStatus.updateState("CONNECTED", "ok")
        assertTrue(VpnStatus.isVpnActive())
        VpnStatus.updateByteCount(100, 50)
        VpnStatus.updateByteCount(300, 80)
        VpnStatus.logInfo("hello")
        VpnStatus.clearLog()
        // The byte listener gets the totals and the difference from the previous call: 300 - 100 =
        // 200 and 80 - 50 = 30.
        assertEquals(listOf("state CONNECTED ok LEVEL_CONNECTED", "bytes 100 50 100 50", "bytes 300 80 200 30", "log hello", "clear"), events)
        assertEquals("ok", VpnStatus.getLastStatusMessage(RuntimeEnvironment.getApplication()))

        VpnStatus.updateState("EXITING", "AUTH_FAILED", 0, ConnectionLevel.LEVEL_AUTH_FAILED)
        // An AUTH_FAILED level means the VPN no longer counts as active.
        assertFalse(VpnStatus.isVpnActive())
        VpnStatus.removeStateListener(state)
        // Removing the listener from the listeners collection directly also detaches it from log
        // messages.
        VpnStatus.listeners.remove(log)
        VpnStatus.removeByteCountListener(bytes)
        events.clear()
        VpnStatus.updateState("CONNECTED", "again")
        VpnStatus.updateByteCount(400, 90)
        VpnStatus.logError("lost")
        assertEquals(emptyList<String>(), events)
        // Returns the shared status to NOPROCESS for later tests.
        VpnStatus.updateState("NOPROCESS", "")
    }

    @Test
    fun timeCreditRunsOutAndStopsTheTunnel() {
        // Starts with 1500 ms of credit. After 1000 ms of looper time 500 are left, and by 1600 ms
        // the credit is 0 and the tunnel is told to stop.
        MMKV.defaultMMKV().encode("userTime", 1500L)
        VpnStatus.addStateListener(state)
        val service = Robolectric.buildService(TimerService::class.java).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(500L, MMKV.defaultMMKV().decodeLong("userTime", -1L))
        assertFalse(events.any { it.contains("STOP_TUNNEL") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(0L, MMKV.defaultMMKV().decodeLong("userTime", -1L))
        assertTrue(events.last().startsWith("state EXITING STOP_TUNNEL"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        VpnStatus.removeStateListener(state)
    }
}
