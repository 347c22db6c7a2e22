/*
 * Timer task whose run looks only at the mode it was built with; for every mode but 1 it does
 * nothing.
 */
package unnamed

import com.belvetec.ang.service.TimedReconService
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.util.MessageUtil
import com.welrovio.common.vpnstatus.VpnStatus
import java.util.TimerTask

/** Task [mode] of TimedReconService; mode 1 reconnects V2Ray through a restart message. */
class ReconTimerTask(private val service: TimedReconService, private val mode: Int) : TimerTask() {
    override fun run() {
        if (mode == 1) {
            VpnStatus.logMessage("Auto reconnect")
            // The restart is requested by a message to the service, not carried out in this task.
            MessageUtil.sendMessage(service, V2RayServiceManager.ACTION_SERVICE, V2RayServiceManager.MSG_STATE_RESTART)
        }
    }
}
