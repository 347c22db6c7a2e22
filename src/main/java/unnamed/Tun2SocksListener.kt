/*
 * Reports the tun2socks engine's start and stop: on start it sets CONNECTED and starts the helper
 * services, with pinger and timer flags from DataHolder.bundle and tether from MMKV; on stop it
 * hands the service to ServiceConfigurator.
 */
package unnamed

import com.tencent.mmkv.MMKV
import com.welrovio.common.DataHolder
import com.welrovio.common.vpnstatus.VpnStatus
import com.welrovio.hysteria.R
import com.welrovio.hysteria.core.HysteriaVpnThread

/** Reports the tun2socks engine of a Hysteria connection to VpnStatus and runs the helper services. */
class Tun2SocksListener(private val mmkv: MMKV, private val thread: HysteriaVpnThread) : Tun2Socks.Listener {
    override fun onStart() {
        val service = thread.service
        VpnStatus.updateState("CONNECTED", service.getString(R.string.connection_state_connected))
        val bundle = DataHolder.bundle
        // A missing bundle or key leaves pinger and timer on, while tether stays off unless saved.
        startHelperServices(
            service,
            bundle?.getBoolean("enablePinger", true) ?: true,
            bundle?.getBoolean("enableTimer", true) ?: true,
            mmkv.decodeBool("enableTether", false),
        )
    }

    override fun onStop() {
        ServiceConfigurator.onServiceStopped(thread.service)
        VpnStatus.logInfo("Tun2Socks stopped")
    }
}
