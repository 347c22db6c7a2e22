/*
 * Checks ConfigUtil under Robolectric: how it turns stored servers and networks into connection
 * bundles, how it looks up trick types from method names, how it encrypts fields, how it picks
 * ports and how it merges lists. Each test builds a ConfigUtil through config(), which serializes
 * the servers and networks with Gson into configJson and leaves networksArrayJson empty. The
 * indexes passed to createConnectionBundle therefore point into those two lists. Bundles read the
 * MMKV default store, so a test that writes to it clears it before the next bundle. The v2ray
 * fixture is encrypted once when the class is built, so the bundle and decrypt checks start from
 * ciphertext.
 */
package com.bd.rstun.util

import android.content.Context
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.welrovio.common.domain.Network
import com.welrovio.common.domain.Server
import com.welrovio.common.domain.ServerType
import de.blinkt.openvpn.core.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ConfigValue

@RunWith(RobolectricTestRunner::class)
class ConfigUtilTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    private val account = Server.Account("user", "pass")
    /**
     * The SSH fixture sets only ssh 22 and ws 8080 and has no ssl port, which is why SSL on it is
     * refused below. Its wsHost replaces the host in WS payloads.
     */
    private val ssh = Server(name = "Ssh", host = "127.0.0.1", ssh = Server.Ssh(ssh = 22, ws = 8080), account = account, wsHost = "ws.test")
    private val ovpn = Server(name = "Ovpn", info = "Fast", host = "127.0.0.1", openvpn = Server.Openvpn(tcp = 1194, udp = 1195),
        account = account, ovpnConf = "Y2lwaGVyIEFFUy0yNTYtR0NNCg==")
    private val hysteriaConf = "{\"server\":\"127.0.0.1:443\",\"auth\":\"x\"}"
    private val hysteria = Server(name = "Hy", host = "127.0.0.1", hysteria = Server.Hysteria(hysteriaConf))
    private val v2rayConf = "{\"address\":\"127.0.0.1\",\"port\":8443}"
    /**
     * Stored in the encrypted form that cryptServer with true returns. The V2Ray bundle below
     * still yields the plain conf, so createConnectionBundle decrypts it.
     */
    private val v2ray = ConfigUtil.cryptServer(context, Server(name = "V2", host = "127.0.0.1", v2ray = Server.V2ray(v2rayConf)), true)

    /**
     * Method and name share one string, so networks[n].method is the label given to net. The SNI
     * is always sni.test.
     */
    private fun net(method: String, payload: String? = null) = Network(method, method, "", null, payload, "sni.test", null, null, "0123")

    private fun config(servers: List<Server>, networks: List<Network>) = ConfigUtil().apply {
        configJson = gson.toJson(mapOf("servers" to servers, "networks" to networks, "blockedApps" to listOf<Any>(), "allowedGames" to listOf<Any>()))
        networksArrayJson = "[]"
    }

    @Test
    fun createConnectionBundle_perServerType() {
        val networks = listOf(net("TCP"), net("UDP"), net("WS + Payload", "GET [host_port] HTTP/1.1"), net("SSL"), net("Nope"))
        val conf = config(listOf(ssh, ovpn, hysteria, v2ray), networks)
        val mmkv = MMKV.defaultMMKV()
        // Server and network are list indexes, and the name argument is S followed by the server
        // index.
        fun bundle(server: Int, network: Int, type: ServerType) =
            conf.createConnectionBundle(context, server, network, networks[network].method, false, mmkv, ConfigValue(context), "S$server", type)

        val sshTcp = bundle(0, 0, ServerType.SSH)!!
        // Plain TCP on SSH uses ssh port 22 and trick type 1, the same value getTrickType gives
        // for TCP.
        assertEquals(listOf("127.0.0.1", 22, "user", "pass", 1), listOf(sshTcp.getString("server"), sshTcp.getInt("serverPort"),
            sshTcp.getString("username"), sshTcp.getString("password"), sshTcp.getInt("trickType")))
        val sshWs = bundle(0, 2, ServerType.SSH)!!
        // A WS method switches to ws port 8080, and [host_port] in the payload becomes
        // wsHost:port, here ws.test:8080.
        assertEquals(8080, sshWs.getInt("serverPort"))
        assertEquals("GET ws.test:8080 HTTP/1.1", sshWs.getString("payload"))

        val openvpn = bundle(1, 1, ServerType.OpenVPN)!!
        // UDP on OpenVPN takes udp port 1195 rather than tcp 1194. No account is copied into an
        // OpenVPN bundle, hence the null username.
        assertEquals(1195, openvpn.getInt("serverPort"))
        assertTrue(openvpn.containsKey("inInject"))
        assertNull(openvpn.getString("username"))
        // custom network 0 takes its method and proxy from the stored settings, in the profile too
        conf.networksArrayJson = gson.toJson(listOf(net("TCP")))
        mmkv.encode("method", "TCP + Proxy + Payload")
        mmkv.encode("proxy", "127.0.0.1:3128")
        assertTrue(conf.createConnectionBundle(context, 1, 0, "TCP", true, mmkv, ConfigValue(context), "S1", ServerType.OpenVPN) != null)
        assertTrue(ProfileManager.tmpprofile!!.config.contains("http-proxy 127.0.0.1 11410\n"))
        // Clears the stored method and proxy so that the bundles which follow see empty settings.
        mmkv.clearAll()

        val hy = bundle(2, 0, ServerType.Hysteria)!!
        // The Hysteria bundle carries the conf unchanged, with serverPort 80 rather than the 443
        // written inside the conf.
        assertEquals(listOf("127.0.0.1", hysteriaConf, 80), listOf(hy.getString("server"), hy.getString("hysteriaConf"), hy.getInt("serverPort")))
        val v2 = bundle(3, 3, ServerType.V2Ray)!!
        // The SSL network's sni reaches the V2Ray bundle, its serverPort is 443, and the conf
        // comes back decrypted.
        assertEquals(listOf(v2rayConf, "sni.test", 443), listOf(v2.getString("v2rayConf"), v2.getString("sni"), v2.getInt("serverPort")))

        // refusals: SSL on a server without an SSL port, a method not in the list, a server type without its block
        assertNull(bundle(0, 3, ServerType.SSH))
        assertNull(bundle(0, 4, ServerType.SSH))
        assertNull(bundle(0, 0, ServerType.Hysteria))
        // ServerType.Unknown matches no block, so even a server that has a Hysteria block is
        // refused.
        assertNull(bundle(2, 0, ServerType.Unknown))
    }

    @Test
    fun getTrickType_followsMethodPosition() {
        val res = context.resources
        // TCP, UDP and TCP + Proxy + Payload give 1, SSL gives 2, DNSTT gives 3 and WS + SSL +
        // Proxy + Payload gives 4. The table is read from the resources passed in.
        assertEquals(listOf(1, 1, 2, 1, 3, 4), listOf("TCP", "UDP", "SSL", "TCP + Proxy + Payload", "DNSTT", "WS + SSL + Proxy + Payload")
            .map { ConfigUtil.getTrickType(res, it) })
        // Matching uses the exact spelling, so the method written without spaces finds no entry
        // and returns null.
        assertNull(ConfigUtil.getTrickType(res, "TCP+Payload"))
    }

    @Test
    fun crypt_roundTrip() {
        val network = Network("SSL + Payload", "n", "", null, "GET / HTTP/1.1", "sni.test", "host.test", Network.Proxy("10.0.0.1", 8080), "1")
        val encNetwork = ConfigUtil.cryptNetwork(context, network, true)
        // Every encrypted field ends in ==, which the test takes as its sign of encryption. This
        // covers requestHost and the proxy host too.
        assertTrue(listOf(encNetwork.payload, encNetwork.sni, encNetwork.requestHost, encNetwork.proxy?.host).all { it!!.endsWith("==") })
        assertEquals(network, ConfigUtil.cryptNetwork(context, encNetwork, false))
        // an encrypted value is decrypted even when encrypting, never encrypted twice
        assertEquals(network, ConfigUtil.cryptNetwork(context, encNetwork, true))

        val server = ssh.copy(ovpnConf = "client\n", hysteria = Server.Hysteria(hysteriaConf))
        val encServer = ConfigUtil.cryptServer(context, server, true)
        // Encryption reaches the nested account, which then differs from the plain one.
        assertNotEquals(server.account, encServer.account)
        assertTrue(encServer.hysteria!!.conf!!.endsWith("=="))
        // Decrypting restores the whole server, including ovpnConf and the Hysteria conf.
        assertEquals(server, ConfigUtil.cryptServer(context, encServer, false))
        // The fixture's V2Ray conf was encrypted at construction, and decrypting gives back
        // v2rayConf.
        assertEquals(v2rayConf, ConfigUtil.cryptServer(context, v2ray, false).v2ray!!.conf)
    }

    @Test
    fun getServerPort_firstConfiguredPort() {
        // A port of 0 counts as unset. For OpenVPN, tcp 0 is skipped and udp 1195 wins over ssl
        // 443.
        assertEquals(1195, ConfigUtil.getServerPort(Server(openvpn = Server.Openvpn(tcp = 0, udp = 1195, ssl = 443)), ServerType.OpenVPN))
        // With no ssh port set, ws 8080 is taken ahead of wss 443.
        assertEquals(8080, ConfigUtil.getServerPort(Server(ssh = Server.Ssh(ws = 8080, wss = 443)), ServerType.SSH))
        // When no port is set, or the server has no block for the type, SSH and OpenVPN fall back
        // to 80.
        assertEquals(80, ConfigUtil.getServerPort(Server(ssh = Server.Ssh()), ServerType.SSH))
        assertEquals(80, ConfigUtil.getServerPort(ssh, ServerType.OpenVPN))
        // For V2Ray the port is read from the conf JSON, 8443 here. Without a V2Ray block it is
        // 443.
        assertEquals(8443, ConfigUtil.getServerPort(Server(v2ray = Server.V2ray(v2rayConf)), ServerType.V2Ray))
        assertEquals(443, ConfigUtil.getServerPort(ssh, ServerType.V2Ray))
    }

    @Test
    fun extract_configThenSortedCustomThenSortedImported() {
        // The config's servers B, A and networks Z, Y keep their given order.
        val conf = config(listOf(Server(name = "B"), Server(name = "A")), listOf(net("Z"), net("Y")))
        conf.serversJson = gson.toJson(mapOf("servers" to listOf(Server(name = "D"), Server(name = "C"))))
        conf.serversExtraJson = gson.toJson(mapOf("servers" to listOf(Server(name = "F"), Server(name = "E"))))
        conf.networksJson = gson.toJson(mapOf("networks" to listOf(net("X"), net("W"))))
        conf.networksExtraJson = "not json"
        conf.networksArrayJson = gson.toJson(listOf(net("custom")))
        assertTrue(conf.hasResources())
        // Config order comes first, then serversJson sorted by name (C, D), then serversExtraJson
        // sorted (E, F).
        assertEquals("BACDEF", conf.getServers()!!.joinToString("") { it.name })
        // networksJson is sorted to W, X and placed after the config's Z, Y. The unparsable
        // networksExtraJson adds nothing and causes no failure.
        assertEquals("ZYWX", conf.getNetworks()!!.joinToString("") { it.name })
        assertEquals("custom", conf.getCustomNetworks()!!.single().name)
        conf.configJson = "{"
        // A broken configJson no longer changes the result, so the list from the first extraction
        // is kept.
        assertEquals("BACDEF", conf.getServers()!!.joinToString("") { it.name })
        conf.servers = null
        // Once the servers field is null, getServers returns null even though serversJson and
        // serversExtraJson are still set.
        assertNull(conf.getServers())
    }
}
