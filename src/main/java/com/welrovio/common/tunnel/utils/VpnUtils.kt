package com.welrovio.common.tunnel.utils

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.regex.Pattern
import unnamed.CidrIp
import unnamed.IpAddress

object VpnUtils {
    @JvmField
    val v4AddressPattern: Pattern =
        Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")

    /** IPv6 in full form, optionally followed by "/prefix". */
    @JvmField
    val sixDotZeroP: Pattern = Pattern.compile("^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}(/\\d{1,3})?$")

    /** IPv6 with one "::" gap, optionally followed by "/prefix". */
    @JvmField
    val sixDotFiveP: Pattern =
        Pattern.compile("^(([0-9A-Fa-f]{1,4}(:[0-9A-Fa-f]{1,4}){0,5})?)::(([0-9A-Fa-f]{1,4}(:[0-9A-Fa-f]{1,4}){0,5})?)(/\\d{1,3})?$")

    /** The tun interface: its address and prefix, the network it lies in, and the router tun2socks answers as. */
    class VpnSettings(val ipAddress: String, val prefixLength: Int, val dnsAddress: String, val routerAddress: String)

    private val candidates = listOf(
        VpnSettings("10.0.0.1", 8, "10.0.0.0", "10.0.0.2"),
        VpnSettings("172.16.0.1", 12, "172.16.0.0", "172.16.0.2"),
        VpnSettings("192.168.0.1", 16, "192.168.0.0", "192.168.0.2"),
        VpnSettings("169.254.1.1", 24, "169.254.1.0", "169.254.1.2"),
    )

    /** The first private network that no local interface address lies in (the last one if all are taken). */
    @JvmStatic
    fun getVpnSettings(): VpnSettings {
        val used = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
                .map { IpAddress(CidrIp(it.hostAddress!!, 32, 1), true) }
        } catch (e: Exception) {
            emptyList()
        }
        return candidates.firstOrNull { c ->
            val net = IpAddress(CidrIp(c.dnsAddress, c.prefixLength, 1), true)
            used.none { net.containsNet(it) }
        } ?: candidates.last()
    }
}
