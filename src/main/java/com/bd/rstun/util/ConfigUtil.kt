/*
 * Loads server, network and app lists from JSON strings held in fields, caches each parsed list,
 * and turns a chosen server and network into a Bundle of connection settings.
 * createConnectionBundle decrypts the chosen entries with cryptServer and cryptNetwork and, for
 * custom networks, overlays values stored in MMKV. It then checks that the server has a port for
 * the method and fills keys for SSH, OpenVPN, Hysteria or V2Ray. For OpenVPN it also calls
 * configureOpenVpn, which saves a temporary profile through ProfileManager. Each JSON field must
 * be set before the first matching get call, because each list is built once and then reused until
 * its cache field is set back to null.
 */
package com.bd.rstun.util

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.bd.rstun.R
import com.google.gson.Gson
import com.welrovio.common.domain.App
import com.welrovio.common.domain.Network
import com.welrovio.common.domain.Server
import com.welrovio.common.domain.ServerType
import com.welrovio.common.util.CoreAppUtil
import com.welrovio.common.util.EncryptionUtil
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ProfileManager
import java.io.IOException
import java.io.StringReader
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.AppExtensions
import unnamed.ConnectMethods
import unnamed.ContextRunnable
import unnamed.HostResolver
import unnamed.ConfigValue
import unnamed.V2rayConfig

/**
 * getInstance hands out one shared instance, so the JSON fields and list caches below are shared
 * by every caller that uses it.
 */
class ConfigUtil {
    /**
     * Lazily built caches: null means not built yet, and a built list is returned as is even if
     * the JSON fields change later. allowedApps holds the result of getAllowedGames.
     */
    var networks: ArrayList<Network>? = null
    var servers: ArrayList<Server>? = null
    var blockedApps: ArrayList<App>? = null
    var allowedApps: ArrayList<App>? = null

    /**
     * configJson supplies the first "networks" and "servers" arrays, "allowedGames", "blockedApps"
     * and a fallback "ovpnConf". The other four strings are objects whose "servers" or "networks"
     * arrays are appended after the configJson entries.
     */
    var configJson: String? = null
    var serversJson: String? = null
    var networksJson: String? = null
    var serversExtraJson: String? = null
    var networksExtraJson: String? = null
    /**
     * Local endpoint used as the DNSTT listen address and, in configureOpenVpn, as the target for
     * SSL, DNSTT and payload-through-proxy methods.
     */
    val localHost = "127.0.0.1"
    val localPort = 11410

    /**
     * Custom networks come from networksArrayJson, which is a top-level JSON array rather than an
     * object with a "networks" key.
     */
    var cachedNetworks: ArrayList<Network>? = null
    var networksArrayJson: String? = null

    fun createConnectionBundle(
        context: Context,
        serverIndex: Int,
        networkIndex: Int,
        networkMethod: String,
        useCustomNetwork: Boolean,
        mmkv: MMKV,
        mSettings: ConfigValue,
        serverName: String,
        type: ServerType
    ): Bundle? {
        // serverIndex indexes the merged list from getServers, so it depends on that list's order.
        // A null list returns null, and the index must be within the list's range.
        val server = getServers()?.get(serverIndex) ?: return null
        // Decrypts with encrypt set to false, so account fields and configs that are stored in
        // encrypted form are plain text from here on.
        val decodedServer = cryptServer(context, server, false)
        try {
            val name = decodedServer.name
            val info = decodedServer.info
            val serverAddress: String?
            val originalHost = decodedServer.host
            // A host that is already an IP address is used directly. A host name is resolved, and
            // an empty or null result shows a toast and aborts.
            if (AppExtensions.isIpAddress(originalHost ?: "")) {
                serverAddress = decodedServer.host
            } else {
                serverAddress = HostResolver.resolve(decodedServer.host ?: "")
                if (serverAddress.isNullOrEmpty()) {
                    AppExtensions.showToast(context, context.getString(R.string.message_unresolved_host), 0, 4, false, 10)
                    return null
                }
            }
            // DNSTT values default to empty strings and 0. nsRes later selects the resolver
            // transport.
            val ns = decodedServer.dnstt?.ns ?: ""
            val pubKey = decodedServer.dnstt?.pubKey ?: ""
            var dns = decodedServer.dnstt?.dns ?: ""
            var nsRes = decodedServer.dnstt?.nsRes ?: 0
            val badVpnPort = decodedServer.ssh?.badVpn ?: 7300

            val badVpnAddress = if (badVpnPort == 7300) null else String.format("%s:%s", localHost, badVpnPort)
            mSettings.setBadVpnAddress(badVpnAddress)

            // networkIndex refers to the custom list when useCustomNetwork is set, and to the
            // merged getNetworks list otherwise.
            val selectedNetwork = if (useCustomNetwork) {
                getCustomNetworks()?.get(networkIndex) ?: return null
            } else {
                getNetworks()?.get(networkIndex) ?: return null
            }
            val network = cryptNetwork(context, selectedNetwork, false)
            var method = network.method
            val networkName = network.name
            var payload = network.payload ?: ""
            var sni = network.sni ?: ""
            var requestHost = network.requestHost
            var proxyHost = network.proxy?.host ?: ""
            var proxyPort = network.proxy?.port ?: 0

            // custom networks take their values from the stored settings
            if (useCustomNetwork) {
                // Custom entry 0 takes its method, payload, proxy, SNI, request host and DNS
                // entirely from MMKV. A stored proxy "h:8080" splits into host "h" and port 8080.
                if (networkIndex == 0) {
                    method = mmkv.decodeString("method", ConnectMethods.nameOf(1)) ?: ""
                    payload = mmkv.decodeString("payload", "") ?: ""
                    val storedProxy = mmkv.decodeString("proxy", "") ?: ""
                    if (storedProxy.isNotEmpty()) {
                        val parts = storedProxy.split(":").toTypedArray()
                        proxyHost = parts[0]
                        proxyPort = parts[1].toInt()
                    }
                    sni = mmkv.decodeString("sni", "") ?: ""
                    requestHost = mmkv.decodeString("requestHost")
                    dns = mmkv.decodeString("dnsttDns", "") ?: ""
                } else {
                    // The other custom entries keep their own method, and networkMethod decides
                    // which fields to override. Each test is a substring check, so a combined
                    // method name can override several fields at once.
                    if (networkMethod.contains("Payload")) {
                        payload = mmkv.decodeString("customPayload", "") ?: ""
                    }
                    if (networkMethod.contains(ConnectMethods.nameOf(4))) {
                        sni = mmkv.decodeString("customSNI", "") ?: ""
                    }
                    if (networkMethod.contains(ConnectMethods.nameOf(3))) {
                        val customProxy = mmkv.decodeString("customProxy", "")
                        if (!customProxy.isNullOrEmpty()) {
                            val parts = customProxy.split(":").toTypedArray()
                            proxyHost = parts[0]
                            proxyPort = parts[1].toInt()
                        }
                    }
                    if (networkMethod.contains(ConnectMethods.nameOf(2))) {
                        // The custom DNS is paired with nsRes 0, so the plain UDP resolver form is
                        // used for it later.
                        dns = mmkv.decodeString("customDnsttDns", "") ?: ""
                        nsRes = 0
                    }
                }
            }

            // All flags except isDnstt are substring tests on the final method. isDnstt needs an
            // exact match. usesDropbear holds only for non-websocket TCP methods that carry a
            // payload.
            val usesStoredSettings = useCustomNetwork && networkIndex == 0
            val usesTcp = method.contains(ConnectMethods.nameOf(1))
            val isUdp = method.contains("UDP")
            val isProxy = method.contains(ConnectMethods.nameOf(3))
            val isSsl = method.contains(ConnectMethods.nameOf(4))
            val isWebSocket = method.startsWith(ConnectMethods.nameOf(5))
            val isPayload = method.contains("Payload")
            val usesDropbear = !isWebSocket && usesTcp && isPayload
            val isDnstt = method == ConnectMethods.nameOf(2)

            // The trick type comes from the method's position in the connect_methods string array.
            // A method that is not in the array gets null and aborts with a toast.
            val trickType = getTrickType(context.resources, method)
            if (trickType == null) {
                AppExtensions.showToast(context, context.getString(R.string.message_wrong_method), 0, 4, false, 10)
                return null
            }

            // the server has no port for the chosen method
            var cantUseMethod = false
            // For OpenVPN and SSH, a zero or missing port for the needed transport blocks the
            // method. A proxy method needs either a server proxy port or a network proxy port, and
            // DNSTT needs a name server. If the server has no block for its type, cantUseMethod
            // stays false. Hysteria and V2Ray only need their block to exist, and every other type
            // is blocked.
            when (type) {
                ServerType.OpenVPN -> {
                    val openvpn = decodedServer.openvpn
                    if (openvpn != null) {
                        val tcp = openvpn.tcp ?: 0
                        val udp = openvpn.udp ?: 0
                        val proxy = openvpn.proxy ?: 0
                        val ssl = openvpn.ssl ?: 0
                        val ws = openvpn.ws ?: 0
                        val wss = openvpn.wss ?: 0
                        cantUseMethod = (usesTcp && tcp == 0) || (usesTcp && isUdp && udp == 0) ||
                            (isProxy && proxy == 0 && proxyPort == 0) ||
                            (!isWebSocket && isSsl && ssl == 0) || (isWebSocket && !isSsl && ws == 0) ||
                            (isWebSocket && isSsl && wss == 0) ||
                            (isWebSocket && isSsl && isProxy && proxyHost.isEmpty()) ||
                            (isDnstt && ns.isEmpty())
                    }
                }
                ServerType.SSH -> {
                    val ssh = decodedServer.ssh
                    if (ssh != null) {
                        val sshPort = ssh.ssh ?: 0
                        val dropbear = ssh.dropbear ?: 0
                        val proxy = ssh.proxy ?: 0
                        val ssl = ssh.ssl ?: 0
                        val ws = ssh.ws ?: 0
                        val wss = ssh.wss ?: 0
                        // Example: a non-websocket TCP method on an SSH server whose ssh port is 0
                        // is rejected, even when a dropbear port is set.
                        cantUseMethod = (!isWebSocket && usesTcp && sshPort == 0) || (usesDropbear && dropbear == 0) ||
                            (!isWebSocket && isSsl && ssl == 0) || (isProxy && proxy == 0 && proxyPort == 0) ||
                            (isWebSocket && !isSsl && ws == 0) || (isWebSocket && isSsl && wss == 0) ||
                            (isWebSocket && isSsl && isProxy && proxyHost.isEmpty()) ||
                            (isDnstt && ns.isEmpty())
                    }
                }
                ServerType.Hysteria -> cantUseMethod = decodedServer.hysteria == null
                ServerType.V2Ray -> cantUseMethod = decodedServer.v2ray == null
                else -> cantUseMethod = true
            }
            if (cantUseMethod) {
                val message = String.format(context.getString(R.string.message_server_cant_use_method), serverName)
                AppExtensions.showToast(context, message, 0, 4, false, 10)
                return null
            }

            // fill the websocket placeholders of the payload
            if (isWebSocket && isPayload) {
                // Websocket payloads need both wsHost and the ws or wss port, depending on isSsl.
                // With wsHost "h" and port 80, "[host_port]" becomes "h:80", "[host]" becomes "h",
                // and "[sni]" becomes the SNI.
                val wsHost = decodedServer.wsHost ?: ""
                val wsPort: Int? = when (type) {
                    ServerType.OpenVPN -> if (isSsl) decodedServer.openvpn?.wss else decodedServer.openvpn?.ws
                    ServerType.SSH -> if (isSsl) decodedServer.ssh?.wss else decodedServer.ssh?.ws
                    else -> null
                }
                if (wsHost.isEmpty() || wsPort == null) {
                    AppExtensions.showToast(context, context.getString(R.string.message_missing_ws_host), 0, 4, false, 10)
                    return null
                }
                payload = payload.replace("[host_port]", "$wsHost:$wsPort").replace("[host]", wsHost)
                    .replace("[sni]", sni)
            }

            // A case-insensitive "gaming" in the server info switches the app list from blocked
            // apps to allowed games further down.
            val isGaming = info.contains("gaming", true)
            val disallowedApps = ArrayList<String>()
            getBlockedApps()?.forEach { app ->
                disallowedApps.add(app.id)
            }
            // For DNSTT the app's own package is added to the disallowed list.
            if (isDnstt) {
                disallowedApps.add(context.packageName)
            }
            val allowedGameIds = ArrayList<String>()
            // getAllowedGames always puts the app's own entry first, so this list is never empty
            // when it loads.
            getAllowedGames()?.forEach { app ->
                allowedGameIds.add(app.id)
            }

            val username = decodedServer.account?.username ?: ""
            var password = decodedServer.account?.password ?: ""
            // A password equal to this exact marker is replaced by the value from
            // AppUtil.getPassword.
            if (password == "@:@") {
                password = AppUtil.getPassword(context)
            }

            val bundle = Bundle()
            bundle.putString("titleMain", name)
            bundle.putString("titleService", networkName)
            bundle.putString("connectMethod", method)
            // Only SSH puts credentials in the bundle. OpenVPN gets them through the profile that
            // configureOpenVpn builds.
            if (type == ServerType.SSH) {
                bundle.putString("username", username)
                bundle.putString("password", password)
            }
            bundle.putInt("trickType", trickType)
            // DNSTT connects to the local endpoint. For Hysteria this key is overwritten further
            // down.
            bundle.putString("server", if (isDnstt) localHost else serverAddress)

            // Precedence for OpenVPN is websocket, UDP, SSL, DNSTT, then TCP. For SSH it is
            // websocket, dropbear, SSL, DNSTT, then ssh. A missing block gives 0.
            val serverPort = when (type) {
                ServerType.OpenVPN -> when {
                    isWebSocket -> if (isSsl) decodedServer.openvpn?.wss ?: 0 else decodedServer.openvpn?.ws ?: 0
                    isUdp -> decodedServer.openvpn?.udp ?: 0
                    isSsl -> decodedServer.openvpn?.ssl ?: 0
                    isDnstt -> localPort
                    else -> decodedServer.openvpn?.tcp ?: 0
                }
                ServerType.SSH -> when {
                    isWebSocket -> if (isSsl) decodedServer.ssh?.wss ?: 0 else decodedServer.ssh?.ws ?: 0
                    usesDropbear -> decodedServer.ssh?.dropbear ?: 0
                    isSsl -> decodedServer.ssh?.ssl ?: 0
                    isDnstt -> localPort
                    else -> decodedServer.ssh?.ssh ?: 0
                }
                // Hysteria and V2Ray get fixed ports here. Their real endpoints are in the configs
                // added further down.
                ServerType.Hysteria -> 80
                ServerType.V2Ray -> 443
                else -> 0
            }
            bundle.putInt("serverPort", serverPort)

            // Without a proxy host, the proxy falls back to the server address and takes its port
            // from the server's proxy field. With a host, the network or custom port is kept.
            // customUseDefaultProxy is true only for built-in networks.
            if (isProxy) {
                bundle.putString("proxy", if (proxyHost.isEmpty()) serverAddress else proxyHost)
                if (proxyHost.isEmpty()) {
                    proxyPort = when (type) {
                        ServerType.OpenVPN -> decodedServer.openvpn?.proxy ?: 0
                        ServerType.SSH -> decodedServer.ssh?.proxy ?: 0
                        else -> 0
                    }
                }
                bundle.putInt("proxyPort", proxyPort)
                bundle.putBoolean("customUseDefaultProxy", !useCustomNetwork)
            }
            if (isPayload) {
                bundle.putString("payload", payload)
            }
            if (isSsl) {
                bundle.putString("sni", sni)
            }
            // Protected is false only for custom networks other than entry 0.
            bundle.putBoolean("isProtected", !useCustomNetwork || usesStoredSettings)
            bundle.putStringArray(
                "disallowedApps",
                if (isGaming) allowedGameIds.toTypedArray() else disallowedApps.toTypedArray()
            )
            // allowDisallowedApps is false exactly when the "disallowedApps" array carries the
            // allowed games instead of the blocked apps.
            bundle.putBoolean("allowDisallowedApps", !isGaming)
            bundle.putBoolean("enablePinger", true)
            bundle.putBoolean("enableTimer", false)

            if (isDnstt) {
                val resolverArg = when (nsRes) {
                    0 -> "-udp $dns:53"
                    1 -> "-doh https://cloudflare-dns.com/dns-query"
                    else -> "-dot $dns:853"
                }
                val dnsttCmd = "$resolverArg -pubkey $pubKey $ns $localHost:$localPort"
                bundle.putString("dnsttDns", dns)
                bundle.putString("dnsttCmd", dnsttCmd)
            }

            if (type == ServerType.OpenVPN) {
                // Passes a copy of the network that carries the effective method and, when a proxy
                // host is set, the effective proxy, together with the account after password
                // replacement. A false result shows a toast and aborts.
                if (!configureOpenVpn(context, decodedServer, network.copy(method = method, proxy = if (proxyHost.isEmpty()) network.proxy else Network.Proxy(proxyHost, proxyPort)),
                        Server.Account(username, password))) {
                    AppExtensions.showToast(context, context.getString(R.string.message_openvpn_config_failed), 0, 4, false, 10)
                    return null
                }
                // inInject is true for payload methods.
                bundle.putBoolean("inInject", isPayload)
            }

            if (type == ServerType.Hysteria) {
                // The conf's "server" value has the form "host:port". A host name is resolved, and
                // every occurrence of it in the conf text is replaced with the address. If
                // resolution fails, the method returns null without a toast.
                val hysteria = decodedServer.hysteria ?: return null
                var conf = hysteria.conf ?: return null
                val mServer = JSONObject(conf).getString("server")
                var hysteriaHost = mServer.split(":")[0]
                if (!AppExtensions.isIpAddress(hysteriaHost)) {
                    val resolved = HostResolver.resolve(hysteriaHost)
                    if (resolved.isNullOrEmpty()) {
                        return null
                    }
                    conf = conf.replace(hysteriaHost, resolved)
                    hysteriaHost = resolved
                }
                bundle.putString("server", hysteriaHost)
                bundle.putString("hysteriaConf", conf)
            }

            if (type == ServerType.V2Ray) {
                // V2Ray gets the decrypted conf, plus the request host and SNI only when they are
                // present.
                val v2ray = decodedServer.v2ray ?: return null
                val conf = v2ray.conf ?: return null
                bundle.putString("v2rayConf", conf)
                requestHost?.let {
                    bundle.putString("requestHost", it)
                }
                if (sni.isNotEmpty()) {
                    bundle.putString("sni", sni)
                }
                bundle.putBoolean("isAuth", false)
            }

            CoreAppUtil.log("method: $method", "conf")
            // Only the key names are logged, not their values.
            CoreAppUtil.log("data: " + bundle.keySet(), "conf")
            return bundle
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * The merged order is: configJson entries as given, then networksJson entries sorted by name,
     * then networksExtraJson entries sorted by name.
     */
    fun getNetworks(): List<Network>? {
        if (networks == null) {
            var networksArray: JSONArray? = null
            try {
                if (configJson != null) {
                    // If configJson lacks "networks" or is invalid, the method returns null
                    // without caching, so the next call parses again.
                    networksArray = JSONObject(configJson!!).getJSONArray("networks")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

            val networkList = ArrayList<Network>()
            if (networksArray != null) {
                val gson = Gson()
                for (i in 0 until networksArray.length()) {
                    // Each element goes through JSONObject and back to a string before Gson maps
                    // it to Network.
                    val network =
                        gson.fromJson(JSONObject(networksArray[i].toString()).toString(),
                            Network::class.java)
                    networkList.add(network)
                }
            }

            val firstNetworksJson = networksJson
            var jsonNetworksArray: JSONArray? = null
            try {
                if (firstNetworksJson != null) {
                    jsonNetworksArray = JSONObject(firstNetworksJson).getJSONArray("networks")
                }
            } catch (e: JSONException) {
                // Parse failures in the two additional sources are only logged, and that source
                // adds nothing to the list.
                e.printStackTrace()
            }

            val extraNetworksData = networksExtraJson
            var otherNetworks: JSONArray? = null
            try {
                if (extraNetworksData != null)
                    otherNetworks = JSONObject(extraNetworksData).getJSONArray("networks")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val jsonNetworksList = ArrayList<Network>()
            val otherNetworksList = ArrayList<Network>()

            if (jsonNetworksArray != null) {
                val gson = Gson()
                for (i in 0 until jsonNetworksArray.length()) {
                    val nw = gson.fromJson(JSONObject(jsonNetworksArray[i].toString()).toString(),
                        Network::class.java)
                    jsonNetworksList.add(nw)
                }
                if (jsonNetworksList.isNotEmpty() && jsonNetworksList.size > 1) {
                    jsonNetworksList.sortBy { it.name }
                }
            }
            if (otherNetworks != null) {
                val gson = Gson()
                for (i in 0 until otherNetworks.length()) {
                    val nw = gson.fromJson(JSONObject(otherNetworks[i].toString()).toString(),
                        Network::class.java)
                    otherNetworksList.add(nw)
                }
                if (otherNetworksList.isNotEmpty() && otherNetworksList.size > 1) {
                    otherNetworksList.sortBy { it.name }
                }
            }
            // Example: configJson [B] and networksJson [Z, A] give [B, A, Z].
            if (jsonNetworksList.isNotEmpty()) {
                networkList.addAll(jsonNetworksList)
            }
            if (otherNetworksList.isNotEmpty()) {
                networkList.addAll(otherNetworksList)
            }
            // The list is cached even when it is empty, so later calls never re-read the JSON.
            networks = networkList
        }
        return networks
    }

    /**
     * A null networksArrayJson caches an empty list. An invalid one returns null without caching.
     */
    fun getCustomNetworks(): List<Network>? {
        if (cachedNetworks == null) {
            var cachedNetworksArray: JSONArray? = null
            try {
                if (networksArrayJson != null)
                    cachedNetworksArray = JSONArray(networksArrayJson!!)
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
            val networkList = ArrayList<Network>()
            if (cachedNetworksArray != null) {
                val gson = Gson()
                for (i in 0 until cachedNetworksArray.length()) {
                    val network =
                        gson.fromJson(JSONObject(cachedNetworksArray[i].toString()).toString(),
                            Network::class.java)
                    networkList.add(network)
                }
            }
            cachedNetworks = networkList
        }
        return cachedNetworks
    }

    /**
     * Same order and caching rules as getNetworks, using the "servers" arrays.
     */
    fun getServers(): List<Server>? {
        if (servers == null) {
            // This local variable shadows the field, so the assignment below goes through
            // this.servers, and the final return reads the field.
            var servers: JSONArray? = null
            try {
                if (configJson != null)
                    servers = JSONObject(configJson!!).getJSONArray("servers")
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

            val serverList = ArrayList<Server>()
            if (servers != null) {
                val gson = Gson()
                for (i in 0 until servers.length()) {
                    val server =
                        gson.fromJson(JSONObject(servers[i].toString()).toString(), Server::class.java)
                    serverList.add(server)
                }
            }

            val firstServersJson = serversJson
            var jsonServersArray: JSONArray? = null
            try {
                if (firstServersJson != null)
                    jsonServersArray = JSONObject(firstServersJson).getJSONArray("servers")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val extraServersData = serversExtraJson
            var otherServers: JSONArray? = null
            try {
                if (extraServersData != null)
                    otherServers = JSONObject(extraServersData).getJSONArray("servers")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val jsonServersList = ArrayList<Server>()
            val otherServersList = ArrayList<Server>()

            if (jsonServersArray != null) {
                val gson = Gson()
                for (i in 0 until jsonServersArray.length()) {
                    val server =
                        gson.fromJson(JSONObject(jsonServersArray[i].toString()).toString(),
                            Server::class.java)
                    jsonServersList.add(server)
                }
                if (jsonServersList.isNotEmpty() && jsonServersList.size > 1) {
                    jsonServersList.sortBy { it.name }
                }
            }
            if (otherServers != null) {
                val gson = Gson()
                for (i in 0 until otherServers.length()) {
                    val server =
                        gson.fromJson(JSONObject(otherServers[i].toString()).toString(),
                            Server::class.java)
                    otherServersList.add(server)
                }
                if (otherServersList.isNotEmpty() && otherServersList.size > 1) {
                    otherServersList.sortBy { it.name }
                }
            }
            if (jsonServersList.isNotEmpty()) {
                serverList.addAll(jsonServersList)
            }
            if (otherServersList.isNotEmpty()) {
                serverList.addAll(otherServersList)
            }
            this.servers = serverList
        }
        return servers
    }

    /**
     * The list starts with a fixed entry for the app's own package, followed by the "allowedGames"
     * of configJson. A missing key returns null without caching.
     */
    fun getAllowedGames(): List<App>? {
        if (allowedApps == null) {
            var allowedGames: JSONArray? = null
            try {
                if (configJson != null)
                    allowedGames = JSONObject(configJson!!).getJSONArray("allowedGames")
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

            val appList = ArrayList<App>()

            val gson = Gson()
            appList.add(App("2.6", "com.bd.rstun"))
            if (allowedGames != null) {
                for (i in 0 until allowedGames.length()) {
                    val app: App = gson.fromJson(JSONObject(allowedGames[i].toString()).toString(),
                        App::class.java)
                    appList.add(app)
                }
            }
            allowedApps = appList
        }
        return allowedApps
    }

    fun getBlockedApps(): List<App>? {
        if (blockedApps == null) {
            // This local variable shadows the field, so the cache is written through
            // this.blockedApps.
            var blockedApps: JSONArray? = null
            try {
                if (configJson != null)
                    blockedApps = JSONObject(configJson!!).getJSONArray("blockedApps")
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

            val appList = ArrayList<App>()
            if (blockedApps != null) {
                val gson = Gson()
                for (i in 0 until blockedApps.length()) {
                    val app: App =
                        gson.fromJson(JSONObject(blockedApps[i].toString()).toString(), App::class.java)
                    appList.add(app)
                }
            } else {
                appList.add(App("uTorrent", "com.utorrent.client"))
            }
            this.blockedApps = appList
        }
        return blockedApps
    }

    /**
     * True only when both configJson and networksArrayJson are non-null and non-empty.
     */
    fun hasResources(): Boolean {
        return !((configJson == null || configJson!!.isEmpty()) || (networksArrayJson == null || networksArrayJson!!.isEmpty()))
    }


    /**
     * Builds OpenVPN config text, parses it with ConfigParser, and saves a temporary profile when
     * the check passes. Returns false when the port is 0, when the profile check fails or when the
     * host does not resolve. Parse and JSON errors propagate to the caller.
     */
    @Throws(ConfigParser.ConfigParseError::class, IOException::class, JSONException::class)
    fun configureOpenVpn(context: Context, server: Server, network: Network, account: Server.Account): Boolean {

        /*
         * Get Vpn config
         */
        val ovpnConf: String =
            server.ovpnConf ?: try {
                // If the server carries no ovpnConf, the base64 "ovpnConf" from configJson is
                // used. A missing key gives an empty config.
                if (configJson != null) String(Base64.decode(JSONObject(configJson!!).getString(
                    "ovpnConf"),
                    Base64.DEFAULT),
                    StandardCharsets.UTF_8) else ""
            } catch (e: JSONException) {
                e.printStackTrace()
                ""
            }

        /*
         * Server host
         */
        var serverHost = server.host
        // The TCP port is the default, and UDP methods switch to the udp port. A port of 0 skips
        // all building and returns false.
        var serverOpenPort = server.openvpn?.tcp ?: 0

        var tunnelFile = "client\ndev tun\nproto tcp\npersist-key\n"
        /*
         * UDP methods connect over udp on the udp port
         */
        if (network.method.contains("UDP", false)) {
            tunnelFile = tunnelFile.replace("proto tcp", "proto udp")
            serverOpenPort = server.openvpn?.udp ?: 0
        }

        if (serverOpenPort != 0) {
            val builder = StringBuilder()

            /*
             * client config is set according to method
             */
            if (network.method.contains("Proxy", false)) {
                var proxyHost = network.proxy?.host ?: server.host
                var proxyPort: Int = network.proxy?.port ?: server.openvpn?.proxy ?: 0
                if (network.method.contains("Payload", false)) {
                    proxyPort = localPort
                    proxyHost = localHost
                }
                builder.append("http-proxy $proxyHost" + " $proxyPort\n")
            }

            /*
             * SSL and DNSTT connect through the local tunnel
             */
            if (network.method == "SSL" || network.method == "DNSTT") {
                // Exact equality, so combined method names that only contain "SSL" keep the real
                // remote and port.
                serverOpenPort = localPort
                serverHost = localHost
            }
            /*
             * without username for vpngate users
             */
            if (!server.info.endsWith("VPN Gate")) {
                builder.append("auth-user-pass\n")
            }

            /*
             * CBC, no or missing cipher needs compat mode
             */
            if (ovpnConf.contains("-CBC",
                    false) || ovpnConf.contains("cipher none",
                    false) || !ovpnConf.contains("cipher ", false)) {
                // Example: a config whose only cipher line names an AES-CBC cipher, or one with no
                // "cipher " line at all, gets the compat-mode line.
                builder.append("compat-mode 2.4.0\n")
            }

            // Order: fixed header, remote, port, the generated directives, then the server config
            // text. For TCP with host h and port 1194, the text begins "client\ndev tun\nproto
            // tcp\npersist-key\nremote h\nport 1194\n".
            val ovpnTun = tunnelFile + "remote " + serverHost + "\nport " + serverOpenPort + "\n" + builder.toString() + ovpnConf
            CoreAppUtil.log(ovpnTun, "")

            /*
             * build openvpn profile, set username and password instead of prompt
             */
            val cp = ConfigParser()
            cp.parseConfig(StringReader(ovpnTun))
            val vp = cp.convertProfile()

            // Only a profile whose check returns no_error_found is named, filled and saved.
            // Otherwise the method falls through to false.
            if (vp.checkProfile(context) == R.string.no_error_found) {
                vp.mName = server.name
                vp.mUsername = account.username
                vp.mPassword = account.password
                vp.mProfileTag = "key"
                /*
                 * server address as a /32 route, resolved when it is a host name
                 */
                val host = server.host
                // The route uses server.host, not serverHost, so the real server is routed even
                // when remote was switched to the local endpoint.
                val resolvedHost = if (AppExtensions.isIpAddress(host ?: "")) {
                    server.host
                } else {
                    val address = HostResolver.resolve(server.host ?: "")
                    if (address.isNullOrEmpty()) {
                        return false
                    }
                    address
                }
                vp.mServerRoute = "$resolvedHost/32"

                /*
                 * disallow the blocked apps unless the server allows torrents
                 */
                if (!server.info.contains("torrent", true)) {
                    val blockedApps: MutableSet<String> = HashSet()
                    getBlockedApps()?.iterator()?.forEach { app ->
                        blockedApps.add(app.id)
                    }

                    /*
                     * If method == DNSTT, rstun app is blocked
                     */
                    if (network.method == "DNSTT") {
                        blockedApps.add(context.packageName)
                    }
                    vp.mAllowedAppsVpn = blockedApps
                    vp.mAllowedAppsVpnAreDisallowed = true
                }

                /*
                 * Allow only the allowed games
                 */
                if (server.info.contains("gaming", true)) {
                    val allowedApps: MutableSet<String> = HashSet()
                    getAllowedGames()?.iterator()?.forEach { app ->
                        allowedApps.add(app.id)
                    }

                    allowedApps.add(context.packageName)
                    vp.mAllowedAppsVpn = allowedApps
                    vp.mAllowedAppsVpnAreDisallowed = false
                }

                // The profile is kept as ProfileManager.tmpprofile and saved, and ContextRunnable
                // with code 2 is posted on the main looper after 3000 ms.
                vp.mTemporaryProfile = true
                ProfileManager.tmpprofile = vp
                ProfileManager.saveProfile(context, vp)
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(ContextRunnable(context, 2), 3000)
                return true
            }
        }
        return false
    }

    companion object {
        private var instance: ConfigUtil? = null

        /**
         * Creates the instance on the first call and returns the same one on every later call.
         */
        fun getInstance(): ConfigUtil {
            if (instance == null) {
                instance = ConfigUtil()
            }
            return instance!!
        }

        /**
         * A conf whose "server" is "h:443" gives "h". A conf without that key gives null, and
         * invalid JSON throws JSONException.
         */
        fun hostFromHysteriaConf(str: String?): String? {
            if (str == null || str.isEmpty()) return null
            val obj = JSONObject(str)
            if (obj.has("server")) {
                val host = obj.getString("server")
                return host.split(":").first()
            }
            return null
        }

        /**
         * A null or empty string gives null. Otherwise the string is parsed with Gson and the
         * address field is returned.
         */
        fun hostFromV2rayConf(str: String?): String? {
            if (str == null || str.isEmpty()) return null
            val config = Gson().fromJson(str, V2rayConfig::class.java)
            return config.address
        }

        /*
         * trick type for the position of the method in the method array
         */
        @JvmStatic
        fun getTrickType(resources: Resources, method: String): Int? {
            // Example: index 0, 1, 2 or 5 gives 1, index 3 or 4 gives 2, index 6 gives 3, index 7
            // to 9 gives 4, and -1 for an unknown method gives null.
            val methods = resources.getStringArray(R.array.connect_methods)
            return when (methods.indexOf(method)) {
                0, 1, 2, 5 -> 1
                3, 4 -> 2
                6 -> 3
                7, 8, 9 -> 4
                else -> null
            }
        }

        /*
         * values ending with "==" are decrypted, others are encrypted when encrypt is set
         */
        @JvmStatic
        fun cryptNetwork(context: Context, network: Network, encrypt: Boolean): Network {
            val method = network.method
            // The key seed is the method with every character other than letters, digits and '+'
            // removed. "SSL + Payload" becomes "SSL+Payload".
            val seed = Regex("[^a-zA-Z0-9+]").replace(method, "")
            val key = AppUtil.getKey(context, seed)

            var payload = network.payload ?: ""
            // A value ending in "==" is decrypted whatever encrypt says. Other values are
            // encrypted only when encrypt is set and they are not empty, and are kept as they are
            // otherwise.
            if (payload.endsWith("==")) {
                payload = EncryptionUtil.decrypt(key, payload)
            } else if (encrypt) {
                payload = if (payload.isNotEmpty()) EncryptionUtil.encrypt(key, payload) else ""
            }

            var sni = network.sni ?: ""
            if (sni.endsWith("==")) {
                sni = EncryptionUtil.decrypt(key, sni)
            } else if (encrypt) {
                sni = if (sni.isNotEmpty()) EncryptionUtil.encrypt(key, sni) else ""
            }

            var requestHost = network.requestHost ?: ""
            if (requestHost.endsWith("==")) {
                requestHost = EncryptionUtil.decrypt(key, requestHost)
            } else if (encrypt) {
                requestHost = if (requestHost.isNotEmpty()) EncryptionUtil.encrypt(key, requestHost) else ""
            }

            // The proxy host follows the same rule. The port is copied unchanged, and the proxy is
            // dropped entirely when the resulting host is empty.
            val host = network.proxy?.host ?: ""
            var proxyHost = ""
            if (host.endsWith("==")) {
                proxyHost = EncryptionUtil.decrypt(key, host)
            } else if (encrypt) {
                if (host.isNotEmpty()) {
                    proxyHost = EncryptionUtil.encrypt(key, host)
                }
            } else {
                proxyHost = host
            }
            val proxy = if (proxyHost.isEmpty()) null else Network.Proxy(proxyHost, network.proxy?.port ?: 0)

            // Empty payload, SNI and request host become null. method, name, info, icon and proto
            // are copied as they are.
            return Network(
                network.method,
                network.name,
                network.info,
                network.icon,
                if (payload.isEmpty()) null else payload,
                if (sni.isEmpty()) null else sni,
                if (requestHost.isEmpty()) null else requestHost,
                proxy,
                network.proto
            )
        }

        /*
         * values ending with "==" are decrypted, others are encrypted when encrypt is set
         */
        @JvmStatic
        fun cryptServer(context: Context, server: Server, encrypt: Boolean): Server {
            // Servers with an OpenVPN or SSH block are keyed by their host. Hysteria or V2Ray-only
            // servers are keyed by their name with the same character filter as cryptNetwork. Any
            // other server gets an empty seed.
            val seed = if (server.openvpn == null && server.ssh == null) {
                if (server.hysteria != null || server.v2ray != null) {
                    Regex("[^a-zA-Z0-9+]").replace(server.name, "")
                } else {
                    ""
                }
            } else {
                server.host ?: ""
            }
            val key = AppUtil.getKey(context, seed)

            val username = server.account?.username ?: ""
            val newUsername = if (username.endsWith("==")) {
                EncryptionUtil.decrypt(key, username)
            } else if (encrypt) {
                if (username.isNotEmpty()) EncryptionUtil.encrypt(key, username) else ""
            } else {
                username
            }

            var password = server.account?.password ?: ""
            if (password.endsWith("==")) {
                password = EncryptionUtil.decrypt(key, password)
            } else if (encrypt) {
                password = if (password.isNotEmpty()) EncryptionUtil.encrypt(key, password) else ""
            }

            val hysteriaConf = server.hysteria?.conf ?: ""
            val newHysteriaConf = if (hysteriaConf.endsWith("==")) {
                EncryptionUtil.decrypt(key, hysteriaConf)
            } else if (encrypt) {
                if (hysteriaConf.isNotEmpty()) EncryptionUtil.encrypt(key, hysteriaConf) else ""
            } else {
                hysteriaConf
            }

            // Unlike the other fields, the V2Ray conf is not checked for the "==" suffix. Any
            // non-empty conf is encrypted or decrypted according to encrypt.
            val v2rayConf = server.v2ray?.conf ?: ""
            val newV2rayConf = if (v2rayConf.isNotEmpty()) {
                if (encrypt) EncryptionUtil.encrypt(key, v2rayConf) else EncryptionUtil.decrypt(key, v2rayConf)
            } else {
                ""
            }

            // the openvpn config is only base64 encoded
            val oldOvpnConf = server.ovpnConf ?: ""
            // An empty config becomes null. Otherwise it is base64-encoded when encrypt is set and
            // base64-decoded when it is not.
            val ovpnConf: String? = if (oldOvpnConf.isEmpty()) {
                null
            } else if (encrypt) {
                String(Base64.encode(oldOvpnConf.toByteArray(), Base64.DEFAULT), Charsets.UTF_8)
            } else {
                String(Base64.decode(oldOvpnConf, Base64.DEFAULT), StandardCharsets.UTF_8)
            }

            val hysteria = if (hysteriaConf.isEmpty()) null else Server.Hysteria(newHysteriaConf)
            val v2ray = if (v2rayConf.isEmpty()) null else Server.V2ray(newV2rayConf)
            // The account is dropped when the original username is empty, even if a password is
            // present.
            val account = if (username.isEmpty()) null else Server.Account(newUsername, password)

            // Flag, name, info, hosts, port blocks and DNSTT settings are passed through
            // unchanged.
            return Server(
                server.flag,
                server.name,
                server.info,
                server.host,
                server.wsHost,
                server.openvpn,
                server.ssh,
                server.dnstt,
                hysteria,
                v2ray,
                account,
                ovpnConf
            )
        }

        /*
         * first configured port of the server for the given type
         */
        @JvmStatic
        fun getServerPort(server: Server, type: ServerType): Int {
            // Returns the first non-zero port in declaration order. A missing block, or a block
            // with no non-zero port, gives 80. Example: tcp 0 and udp 1194 give 1194.
            return when (type) {
                ServerType.OpenVPN -> {
                    val openvpn = server.openvpn ?: return 80
                    val port = when {
                        openvpn.tcp != null && openvpn.tcp != 0 -> openvpn.tcp
                        openvpn.udp != null && openvpn.udp != 0 -> openvpn.udp
                        openvpn.proxy != null && openvpn.proxy != 0 -> openvpn.proxy
                        openvpn.ssl != null && openvpn.ssl != 0 -> openvpn.ssl
                        openvpn.ws != null && openvpn.ws != 0 -> openvpn.ws
                        openvpn.wss != null && openvpn.wss != 0 -> openvpn.wss
                        else -> return 80
                    }
                    port!!
                }
                ServerType.SSH -> {
                    val ssh = server.ssh ?: return 80
                    val port = when {
                        ssh.ssh != null && ssh.ssh != 0 -> ssh.ssh
                        ssh.dropbear != null && ssh.dropbear != 0 -> ssh.dropbear
                        ssh.proxy != null && ssh.proxy != 0 -> ssh.proxy
                        ssh.ssl != null && ssh.ssl != 0 -> ssh.ssl
                        ssh.ws != null && ssh.ws != 0 -> ssh.ws
                        ssh.wss != null && ssh.wss != 0 -> ssh.wss
                        else -> return 80
                    }
                    port!!
                }
                ServerType.Hysteria -> 80
                ServerType.V2Ray -> {
                    val v2ray = server.v2ray
                    // V2Ray takes the port from its conf parsed with Gson and falls back to 443
                    // when there is no V2Ray block.
                    if (v2ray != null) Gson().fromJson(v2ray.conf, V2rayConfig::class.java).port else 443
                }
                else -> 80
            }
        }
    }

}
