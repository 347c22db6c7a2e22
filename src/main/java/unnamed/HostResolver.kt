package unnamed

import java.net.InetAddress
import java.util.concurrent.Executors

object HostResolver {
    /**
     * Address of [host] from DNS, or null when it cannot be resolved. The lookup runs on its own
     * thread, so it may be called from the main thread.
     */
    @JvmStatic
    fun resolve(host: String): String? {
        if (host.isEmpty()) return null
        val executor = Executors.newSingleThreadExecutor()
        return try {
            executor.submit<String?> { InetAddress.getByName(host).hostAddress }.get()
        } catch (e: Exception) {
            null
        } finally {
            executor.shutdown()
        }
    }
}
