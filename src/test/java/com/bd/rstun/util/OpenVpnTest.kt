/*
 * Runs configureOpenVpn for a UDP network and checks the temporary profile it leaves in
 * ProfileManager. The checks cover the generated config lines, the server, port and credentials,
 * the profile's registration by UUID, and that it passes checkProfile. A second test covers a
 * server whose info turns off username and password auth, and a server without a UDP port, which
 * is refused without storing a profile.
 */
package com.bd.rstun.util

import android.content.Context
import com.bd.rstun.R
import com.welrovio.common.domain.Network
import com.welrovio.common.domain.Server
import de.blinkt.openvpn.core.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OpenVpnTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val account = Server.Account("user", "pass")
    /**
     * tcp stays 1194 while udp varies, so the UDP network's port can only come from udp. The
     * config text is passed unencrypted.
     */
    private fun server(info: String, udp: Int?) = Server(name = "Ovpn", info = info, host = "127.0.0.1",
        openvpn = Server.Openvpn(tcp = 1194, udp = udp), ovpnConf = "cipher AES-256-GCM\n<ca>\nCERT\n</ca>\n")
    private val udpNetwork = Network("UDP", "Udp", "", null, null, null, null, null, "0")

    @Test
    fun configureOpenVpn_udpProfileIsStored() {
        assertTrue(ConfigUtil().configureOpenVpn(context, server("Fast", 1195), udpNetwork, account))
        val profile = ProfileManager.tmpprofile!!
        assertTrue(profile.config.contains("proto udp\n"))
        assertTrue(profile.config.contains("auth-user-pass\n"))
        // Port 1195 is the udp port, chosen because the network's method is UDP.
        assertEquals(listOf<Any?>("127.0.0.1", 1195, true, true), listOf(profile.serverName, profile.serverPort, profile.useUdp, profile.authUserPass))
        // The route is the server host as a single-address /32.
        assertEquals(listOf<Any?>("Ovpn", "user", "pass", "127.0.0.1/32", true), listOf(profile.mName, profile.mUsername, profile.mPassword, profile.mServerRoute, profile.mTemporaryProfile))
        assertEquals(profile, ProfileManager.get(profile.mUuid.toString()))
        assertEquals(R.string.no_error_found, profile.checkProfile(context))
    }

    @Test
    fun configureOpenVpn_vpnGateWithoutAuthAndNoPortRefused() {
        assertTrue(ConfigUtil().configureOpenVpn(context, server("Japan VPN Gate", 1195), udpNetwork, account))
        // With this info string no auth-user-pass line is written and authUserPass is off.
        assertFalse(ProfileManager.tmpprofile!!.authUserPass)
        assertFalse(ProfileManager.tmpprofile!!.config.contains("auth-user-pass"))
        // Reset so that the null check below shows the refused call stored nothing.
        ProfileManager.tmpprofile = null
        // With udp null the UDP network has no port to use, so the call returns false.
        assertFalse(ConfigUtil().configureOpenVpn(context, server("Fast", null), udpNetwork, account))
        assertNull(ProfileManager.tmpprofile)
    }
}
