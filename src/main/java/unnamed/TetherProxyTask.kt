/*
 * Runs an HTTP and CONNECT proxy for tethered clients when the index is 21, on the port saved in
 * the SETTING store. The accept loop hands each client to its own thread, where relay reads the
 * request head, opens a socket to the target host and copies bytes both ways with two pipe calls,
 * one per direction. The server socket is stored on the service, so closing it there ends the
 * accept loop, and that closed state is how an expected stop is told apart from an error.
 */
package unnamed

import com.tencent.mmkv.MMKV
import com.welrovio.common.services.tether.TetherService
import com.welrovio.common.vpnstatus.VpnStatus
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI

/** Task [index] of [service]; 21 serves the tether HTTP proxy on the service's server socket. */
class TetherProxyTask(private val index: Int, private val service: TetherService) : Runnable {
    override fun run() {
        if (index == 21) serveTether()
    }

    private fun serveTether() {
        // Falls back to 8080 when tetherPort was never saved.
        val port = MMKV.mmkvWithID("SETTING").decodeInt("tetherPort", 8080)
        try {
            val server = ServerSocket()
            server.reuseAddress = true
            // The socket is published on the service before bind, so the service can close it even
            // if bind or accept is still running.
            service.serverSocket = server
            server.bind(InetSocketAddress(port))
            VpnStatus.logInfo("${service.serviceTag}: HTTP proxy on port ${server.localPort}")
            while (!server.isClosed) {
                val client = server.accept()
                Thread { relay(client) }.start()
            }
        } catch (e: IOException) {
            // accept throws once the socket is closed; a closed socket means a normal stop and is
            // not logged.
            if (service.serverSocket?.isClosed != true) VpnStatus.logException(e)
        }
    }

    /** Serves one client: CONNECT opens a tunnel, any other request is forwarded to its host. */
    private fun relay(client: Socket) {
        client.use {
            try {
                val input = client.getInputStream()
                val head = readHead(input) ?: return
                val parts = head.substringBefore("\r\n").split(" ")
                if (parts.size < 3) return
                val connect = parts[0].equals("CONNECT", true)
                val target = if (connect) URI("tcp://" + parts[1]) else URI(parts[1])
                val host = target.host ?: return
                val port = if (target.port > 0) target.port else if (connect) 443 else 80
                Socket(host, port).use { upstream ->
                    val out = upstream.getOutputStream()
                    if (connect) {
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    } else {
                        val path = (target.rawPath.ifEmpty { "/" }) + (target.rawQuery?.let { "?$it" } ?: "")
                        out.write(head.replaceFirst(parts[1], path).toByteArray(Charsets.ISO_8859_1))
                    }
                    val back = Thread { pipe(upstream.getInputStream(), client.getOutputStream()) }
                    back.start()
                    pipe(input, out)
                    // When the client side ends, upstream is half-closed so the reply can still
                    // flow back, and join waits for that copy before both sockets close.
                    upstream.shutdownOutput()
                    back.join()
                }
            } catch (e: Exception) {
                VpnStatus.logDebug("${service.serviceTag}: ${e.message}")
            }
        }
    }

    private fun readHead(input: InputStream): String? {
        val head = ByteArrayOutputStream()
        var match = 0
        while (match < 4) {
            val b = input.read()
            // End of stream or a head over 16 KB gives null, and relay drops the client.
            if (b < 0 || head.size() > 16384) return null
            head.write(b)
            // Counts progress through CR LF CR LF; a CR that breaks the match restarts at 1
            // because it can begin a new terminator, and any other byte resets to 0.
            match = if (b == "\r\n\r\n"[match].code) match + 1 else if (b == '\r'.code) 1 else 0
        }
        return head.toString("ISO-8859-1")
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        // Either side closing ends the copy without logging.
        try {
            from.copyTo(to)
            to.flush()
        } catch (e: IOException) {
        }
    }
}
