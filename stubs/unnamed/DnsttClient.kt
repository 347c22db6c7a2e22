// Stand-in for the native DNS-tunnel (DNSTT) client: it reads the command, listens on the local address the
// command names (its last word, host:port) and closes each connection with a log line; no DNS tunnel runs here.
package unnamed

import com.welrovio.common.vpnstatus.VpnStatus
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class DnsttClient(val command: String) {
    private var server: ServerSocket? = null

    fun start() {
        val listen = command.trim().substringAfterLast(' ')
        val socket = ServerSocket(listen.substringAfterLast(':').toInt(), 50, InetAddress.getByName(listen.substringBeforeLast(':')))
        server = socket
        thread(isDaemon = true, name = "dnstt") {
            try {
                while (true) socket.accept().use { VpnStatus.logInfo("DNSTT: no DNS tunnel runs here ($command)") }
            } catch (e: IOException) {
            }
        }
    }

    fun stop() {
        server?.close()
    }
}
