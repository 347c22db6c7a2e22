package unnamed

import android.net.VpnService
import android.view.View
import androidx.activity.OnBackPressedCallback
import com.bd.rstun.presentation.home.HomeFragment

/**
 * Wires the connect button: it stops a running tunnel, or asks for the VPN permission and connects.
 * As a back callback it takes the back press so the activity only shows its exit dialog instead of finishing.
 */
class ConnectionStateObserver(val fragment: HomeFragment) : OnBackPressedCallback(true), View.OnClickListener {
    init {
        fragment.viewBinding.btnConnect.setOnClickListener(this)
    }

    override fun handleOnBackPressed() {}

    override fun onClick(v: View) = fragment.run {
        if (connectionActive || isServiceRunning()) stopVpnConnection()
        else VpnService.prepare(requireContext())?.let { vpnResultLauncher.launch(it) } ?: onConnectClicked()
    }
}
