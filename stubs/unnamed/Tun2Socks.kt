// Stand-in for the native tun2socks engine: it holds the tun descriptor until interrupted and
// reports start and stop to its listener; no packets are relayed.
package unnamed

import android.content.Context
import android.os.ParcelFileDescriptor

class Tun2Socks(
    val context: Context,
    val tunFd: ParcelFileDescriptor,
    val mtu: Int,
    val router: String?,
    val socksServerAddress: String,
    val udpgwServerAddress: String?,
    val dnsServerAddress: String?,
    val transparentDns: Boolean,
) : Thread() {
    interface Listener {
        fun onStart()
        fun onStop()
    }

    var listener: Listener? = null

    override fun run() {
        listener?.onStart()
        try {
            while (!isInterrupted) sleep(1000)
        } catch (e: InterruptedException) {
        }
        listener?.onStop()
    }
}
