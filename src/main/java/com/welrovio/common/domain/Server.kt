/*
 * Describes one server entry: its display fields, its host, an optional block per protocol holding
 * ports or configuration text, and an account. Every field has a default, so an entry that lacks
 * any block or value still builds, and a null block leaves that protocol without settings.
 */
package com.welrovio.common.domain

data class Server(
    val flag: String? = null,
    val name: String = "",
    val info: String = "",
    val host: String? = null,
    val wsHost: String? = null,
    val openvpn: Openvpn? = null,
    val ssh: Ssh? = null,
    val dnstt: Dnstt? = null,
    val hysteria: Hysteria? = null,
    val v2ray: V2ray? = null,
    val account: Account? = null,
    val ovpnConf: String? = null,
) {
    /**
     * Port for each OpenVPN transport; a null leaves that transport without a port.
     */
    data class Openvpn(
        val tcp: Int? = null,
        val udp: Int? = null,
        val proxy: Int? = null,
        val ssl: Int? = null,
        val ws: Int? = null,
        val wss: Int? = null,
    )

    data class Ssh(
        val ssh: Int? = null,
        val dropbear: Int? = null,
        val proxy: Int? = null,
        val ssl: Int? = null,
        val ws: Int? = null,
        val wss: Int? = null,
        val badVpn: Int? = null,
    )

    /** nsRes: 0 resolves over UDP, 1 over DoH, anything else over DoT. */
    data class Dnstt(val ns: String? = null, val pubKey: String? = null, val dns: String? = null, val nsRes: Int? = null)

    data class Hysteria(val conf: String? = null)

    data class V2ray(val conf: String? = null)

    data class Account(val username: String? = null, val password: String? = null)
}
