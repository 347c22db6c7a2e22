/*
 * Builds the VPN tun interface on its own thread and hands it to Tun2Socks. run calls
 * establishVpn, which fills two NetworkSpace route sets (IPv4 in includeRoutes, IPv6 in
 * excludeRoutes). It then configures a VpnService.Builder with address, MTU, address families and
 * routes, and stores the established descriptor in mInterface. Finally it calls startTun2Socks,
 * which starts Tun2Socks on that descriptor with the same mtu. interrupt undoes this in reverse
 * order, and any exception during setup is caught inside establishVpn and logged.
 */
package com.welrovio.hysteria.core

import android.content.SharedPreferences
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.text.TextUtils
import androidx.preference.PreferenceManager
import com.welrovio.common.DataHolder
import com.welrovio.common.tunnel.utils.NetworkSpace
import com.welrovio.common.tunnel.utils.VpnUtils
import com.welrovio.common.vpnstatus.VpnStatus
import com.welrovio.hysteria.R
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import unnamed.CidrIp
import unnamed.IpAddress
import unnamed.Tun2Socks
import unnamed.Tun2SocksListener
import unnamed.VpnBuilderCompat

class HysteriaVpnThread(
    mVpnService: HysteriaService,
) : Thread() {
    val service: HysteriaService = mVpnService
    private val includeRoutes = NetworkSpace()
    private val excludeRoutes = NetworkSpace()
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mVpnService)
    private val config = VpnUtils.getVpnSettings()
    /**
     * Starts at 1500 and is read by both establishVpn and startTun2Socks, so a value raised while
     * building also reaches Tun2Socks.
     */
    private var mtu = 1500
    lateinit var mInterface: ParcelFileDescriptor
    private lateinit var mTun2Socks: Tun2Socks

    // IPv6 addresses are kept in the second route set and added to the builder as IPv6 routes.
    private fun addIpv6Route(address: String) {
        // Expects "address/prefix"; for example "2001:db8::1/64" yields the address part and
        // prefix 64. A host that can't be resolved is logged and no route is added.
        val parts = address.split("/".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        try {
            val inet6Address = InetAddress.getAllByName(parts[0])[0] as Inet6Address
            val prefix = parts[1].toInt()
            excludeRoutes.ipAddresses.add(IpAddress(inet6Address, prefix))
        } catch (e: UnknownHostException) {
            VpnStatus.logException(e)
        }
    }

    private fun establishVpn() {
        try {
            val vpnService = service
            val builder = vpnService.Builder()

            VpnStatus.logInfo(R.string.creds_generating)
            val nativeVpnSettings = config
            val nativeVpnIP = nativeVpnSettings.ipAddress
            val nativeVpnPrefix = nativeVpnSettings.prefixLength
            // The server comes from the shared DataHolder bundle and may be null, in which case no
            // server route is added and the excluded-routes line is not logged.
            val serverAddress = DataHolder.bundle?.getString("server")
            val nativeVpnDNS2 = nativeVpnSettings.dnsAddress

            val nativeVpnProtocol = "UDP"

            val session = String.format(
                "%s %s",
                vpnService.getString(R.string.client_name),
                nativeVpnProtocol,
            )
            builder.setSession(session)

            builder.addAddress(nativeVpnIP, nativeVpnPrefix)

            val launch = HysteriaService.getPendingIntent(vpnService)

            builder.setConfigureIntent(launch)

            includeRoutes.apply {
                serverAddress?.let { server ->
                    if (VpnUtils.v4AddressPattern.matcher(server).matches()) {
                        addIp(CidrIp(server, 32, 1), false)
                    } else if (VpnUtils.sixDotZeroP.matcher(server).matches() || VpnUtils.sixDotFiveP.matcher(server).matches()) {
                        addIpv6Route(server)
                    }
                }
                addIp(CidrIp("0.0.0.0", 0, 1), true)
                addIp(CidrIp("10.0.0.0", 8, 1), false)
                addIp(CidrIp(nativeVpnDNS2, nativeVpnPrefix, 1), false)
            }

            val androidVersion = Build.VERSION.RELEASE
            // On releases whose version string starts with 4.4.3 to 4.4.6 the MTU is left as it
            // is; elsewhere a value under 1280 is raised to 1280. With the initial 1500 nothing
            // changes.
            if (!(
                        androidVersion.startsWith("4.4.3") ||
                                androidVersion.startsWith("4.4.4") ||
                                androidVersion.startsWith("4.4.5") ||
                                androidVersion.startsWith("4.4.6"))
            ) {
                if (mtu < 1280) {
                    val message = String.format(
                        Locale.US,
                        "Forcing MTU to 1280 instead of %d to workaround Android Bug #70916",
                        mtu,
                    )
                    VpnStatus.logMessage(message)
                    mtu = 1280
                }
            }
            builder.setMtu(mtu)

            // Allowing both families lets traffic of a family without routes bypass the tunnel
            // instead of being blocked.
            builder.allowFamily(OsConstants.AF_INET)
            builder.allowFamily(OsConstants.AF_INET6)

            VpnStatus.logInfo(R.string.last_openvpn_tun_config)
            val routes = includeRoutes.getPositiveIpList()
            val excludedRoutes = excludeRoutes.getPositiveIpList()

            val multicastRange = IpAddress(CidrIp("224.0.0.0", 3, 1), true)

            // Each addRoute is guarded separately, so a route the builder rejects is logged and
            // the remaining routes are still added.
            for (route in routes) {
                try {
                    if (multicastRange.containsNet(route)) {
                        VpnStatus.logDebug("VPN: Ignoring multicast route: $route")
                    } else {
                        builder.addRoute(route.ipv4Address(), route.prefixLength)
                    }
                } catch (e: IllegalArgumentException) {
                    VpnStatus.logDebug("Route rejected: $route")
                }
            }

            for (route in excludedRoutes) {
                try {
                    builder.addRoute(route.ipv6Address(), route.prefixLength)
                } catch (e: IllegalArgumentException) {
                    VpnStatus.logDebug("Route rejected: $route")
                }
            }

            VpnStatus.logInfo(
                R.string.routes_debug,
                TextUtils.join(", ", includeRoutes.getNetworks(true)),
                TextUtils.join(", ", excludeRoutes.getNetworks(true)),
            )
            // Lists the false entries as address/prefix joined by ", "; deleting at the last ", "
            // removes only its comma and leaves a trailing space.
            val sb = StringBuilder("Routes excluded: ")
            for (exclude in includeRoutes.getNetworks(false)) {
                val formattedExclude = String.format(
                    Locale.getDefault(),
                    "%s/%d",
                    exclude.ipv4Address(),
                    exclude.prefixLength,
                )
                sb.append(formattedExclude).append(", ")
            }
            sb.deleteCharAt(sb.lastIndexOf(", "))
            if (serverAddress != null) {
                // Every occurrence of the server address in the line is masked before logging.
                val sensitiveData = sb.toString().replace(serverAddress, "********")
                VpnStatus.logMessage(sensitiveData)
            }

            VpnStatus.logInfo(R.string.last_openvpn_tun_config_finished)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnBuilderCompat.configure(builder)
            }

            // establish returns null when the app isn't prepared or permission was revoked; the !!
            // then throws, the catch below logs it, and Tun2Socks is not started.
            mInterface = builder.establish()!!
            startTun2Socks()
        } catch (e: Exception) {
            e.printStackTrace()
            VpnStatus.logError(e.message)
        }
    }

    private fun startTun2Socks() {
        val routerAddress = config.routerAddress
        val transparentDns = prefs.getBoolean("udp_transparent_dns", true)
        val udpgwPort = prefs.getString("udpgw_port", "7300")
        val socksServerAddress =
            String.format(Locale.ENGLISH, "127.0.0.1:%s", 1080)
        val udpgwTransparentDNSAddress =
            String.format(Locale.ENGLISH, "127.0.0.1:%s", udpgwPort)

        val mmkv = MMKV.mmkvWithID("SETTING")
        mTun2Socks = Tun2Socks(
            service, mInterface,
            mtu,
            routerAddress,
            socksServerAddress,
            udpgwTransparentDNSAddress,
            null,
            transparentDns,
        )
        mTun2Socks.listener = Tun2SocksListener(mmkv, this)
        mTun2Socks.start()
    }

    /**
     * Tun2Socks is stopped before the tun descriptor is closed; either is skipped when it was never
     * set, as when establishing failed.
     */
    override fun interrupt() {
        super.interrupt()

        // An IOException from stopping Tun2Socks is ignored so the descriptor below is still
        // closed.
        if (::mTun2Socks.isInitialized) try {
            mTun2Socks.interrupt()
        } catch (e: IOException) {
        }

        if (::mInterface.isInitialized) try {
            mInterface.close()
        } catch (e: IOException) {
            VpnStatus.logError("Failed to close the VPN interface file descriptor.")
        }
    }

    override fun run() {
        try {
            establishVpn()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object
}
