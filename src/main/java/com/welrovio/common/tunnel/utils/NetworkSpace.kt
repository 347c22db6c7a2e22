package com.welrovio.common.tunnel.utils

import unnamed.CidrIp
import unnamed.IpAddress

/**
 * A route set: networks that are included or excluded. Where networks overlap, the one with the
 * longer prefix decides; the positive list covers exactly the included addresses. The first entry
 * added for a network is kept.
 */
class NetworkSpace {
    @JvmField
    val ipAddresses: MutableSet<IpAddress> = LinkedHashSet()

    fun addIp(cidr: CidrIp, include: Boolean) {
        ipAddresses.add(IpAddress(cidr, include))
    }

    fun getNetworks(included: Boolean): List<IpAddress> = ipAddresses.filter { it.included == included }

    fun getPositiveIpList(): List<IpAddress> {
        val result = ArrayList<IpAddress>()
        ipAddresses.filter { net -> ipAddresses.none { it !== net && it.containsNet(net) && it.prefixLength < net.prefixLength } }
            .forEach { collect(it, it.included, result) }
        return result.sortedWith(compareBy<IpAddress>({ !it.isV4 }, { it.first }, { it.prefixLength }))
    }

    /** Adds net whole if nothing inside it decides otherwise, else its halves, each on its own. */
    private fun collect(net: IpAddress, included: Boolean, out: MutableList<IpAddress>) {
        val inside = ipAddresses.filter { net.containsNet(it) && it.prefixLength > net.prefixLength }
        if (inside.none { it.included != included }) {
            if (included) out.add(IpAddress(net.first, net.prefixLength, true, net.isV4))
            return
        }
        for (half in net.split(included)) {
            collect(half, inside.find { it == half }?.included ?: included, out)
        }
    }
}
