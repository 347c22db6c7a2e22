package unnamed

import com.belvetec.ang.R
import com.belvetec.ang.service.AuthService
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.util.MessageUtil
import com.welrovio.common.vpnstatus.VpnStatus
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watches the core's local SOCKS port while the core runs. Once the port has accepted and then
 * refuses a connection, the connection is reported as stopped and the core is told to stop.
 */
class SocksPortMonitor(
    private val service: AuthService,
    private val port: Int,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var wasOpen = false
        while (scope.isActive && V2RayServiceManager.v2rayPoint.isRunning) {
            val open = isOpen()
            if (wasOpen && !open) {
                VpnStatus.logMessage(service.getString(R.string.core_stopped))
                VpnStatus.updateState("DISCONNECTED", service.getString(R.string.connection_state_disconnected))
                MessageUtil.sendMessage(service, V2RayServiceManager.ACTION_SERVICE, V2RayServiceManager.MSG_STATE_STOP)
                return
            }
            wasOpen = open
            delay(2000)
        }
    }

    private fun isOpen(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1000) }
        true
    } catch (e: IOException) {
        false
    }
}
