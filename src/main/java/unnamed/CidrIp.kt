package unnamed

/** An IPv4 network written as address and prefix length; kind 1 marks IPv4, the only kind used. */
class CidrIp(@JvmField val ip: String, @JvmField val len: Int, @JvmField val kind: Int) {
    /** The address as an unsigned 32-bit number. */
    fun toLong(): Long = ip.split(".").also { require(it.size == 4) { "Not an IPv4 address: $ip" } }
        .fold(0L) { acc, part -> (acc shl 8) or part.toLong().also { require(it in 0..255) } }

    override fun toString() = "$ip/$len"
}
