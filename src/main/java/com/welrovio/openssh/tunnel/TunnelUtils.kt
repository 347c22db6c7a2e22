package com.welrovio.openssh.tunnel

import java.util.Collections

object TunnelUtils {
    /** Tunnels of the running SSH service; cleared before a new one starts. */
    @JvmField
    val tunnels: MutableList<Any> = Collections.synchronizedList(ArrayList())
}
