/*
 * Keeps an IPv4 or IPv6 network as the first and last addresses of its range, derived from the
 * prefix length. Route code can test containment, halve a network, and print it in CIDR form.
 */
package unnamed

import java.math.BigInteger
import java.net.Inet6Address
import java.util.Locale

/** A network of IPv4 or IPv6 addresses (host bits cleared) that a route set includes or excludes. */
class IpAddress(address: BigInteger, @JvmField val prefixLength: Int, @JvmField val included: Boolean, @JvmField val isV4: Boolean) {
    private val bits = if (isV4) 32 else 128
    private val hostMask = BigInteger.ONE.shiftLeft(bits - prefixLength) - BigInteger.ONE
    @JvmField
    val first: BigInteger = address.andNot(hostMask)
    @JvmField
    val last: BigInteger = first.or(hostMask)

    constructor(cidr: CidrIp, included: Boolean) : this(BigInteger.valueOf(cidr.toLong()), cidr.len, included, true)

    constructor(address: Inet6Address, prefixLength: Int) : this(BigInteger(1, address.address), prefixLength, true, false)

    fun containsNet(other: IpAddress): Boolean =
        isV4 == other.isV4 && first <= other.first && last >= other.last

    /** The two halves of this network, one bit longer, with the given decision. */
    fun split(included: Boolean): List<IpAddress> {
        val half = BigInteger.ONE.shiftLeft(bits - prefixLength - 1)
        return listOf(IpAddress(first, prefixLength + 1, included, isV4), IpAddress(first + half, prefixLength + 1, included, isV4))
    }

    fun ipv4Address(): String {
        val v = first.toLong()
        return String.format(Locale.US, "%d.%d.%d.%d", v shr 24 and 255, v shr 16 and 255, v shr 8 and 255, v and 255)
    }

    fun ipv6Address(): String =
        (0 until 8).joinToString(":") { "%x".format(first.shiftRight(16 * (7 - it)).toInt() and 0xffff) }

    /**
     * included is ignored, so an included and an excluded network with the same range are equal.
     */
    override fun equals(other: Any?) =
        other is IpAddress && other.isV4 == isV4 && other.first == first && other.prefixLength == prefixLength

    override fun hashCode() = first.hashCode() * 31 + prefixLength

    override fun toString() = "${if (isV4) ipv4Address() else ipv6Address()}/$prefixLength"
}
