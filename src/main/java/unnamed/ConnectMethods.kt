package unnamed

/**
 * Names that make up the connect methods of the array connect_methods ("TCP + Payload",
 * "WS + SSL + Proxy + Payload", ...); ConfigUtil and HomeFragment test a method for them.
 */
object ConnectMethods {
    @JvmStatic
    fun nameOf(i: Int): String = when (i) {
        1 -> "TCP"
        2 -> "DNSTT"
        3 -> "Proxy"
        4 -> "SSL"
        5 -> "WS"
        else -> throw IllegalArgumentException("no connect method $i")
    }
}
