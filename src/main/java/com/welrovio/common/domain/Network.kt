package com.welrovio.common.domain

/** One connect method row; proto lists the ServerType ordinals it serves, as text (e.g. "13"). */
data class Network(
    val method: String = "",
    val name: String = "",
    val info: String = "",
    val icon: String? = null,
    val payload: String? = null,
    val sni: String? = null,
    val requestHost: String? = null,
    val proxy: Proxy? = null,
    val proto: String? = null,
) {
    data class Proxy(val host: String? = null, val port: Int = 0)
}
