/*
 * Applies one view-model value to HomeFragment, the branch chosen by the index fixed at
 * construction; values arriving once the fragment is no longer added are dropped. Connection
 * status sets button text, control enabling and the credit timer from the level's ordinal, while
 * server and network changes reload lists from configUtil and restore the saved spinner rows.
 */
package unnamed

import android.widget.BaseAdapter
import com.bd.rstun.R
import com.bd.rstun.presentation.home.HomeFragment

/**
 * What each view-model value does to the home screen: 0 ads ready, 1 connection status, 2 servers changed,
 * 3 networks changed, 4 a message, 5 custom config imported, 6 server stats refreshed.
 */
class UiStateObserver(val fragment: HomeFragment, val index: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (!fragment.isAdded) return
        fragment.run {
            when (index) {
                0 -> if (value == true) loadInterstitialAd()
                // The status is a Pair whose second element is the level's ordinal.
                1 -> showLevel((value as Pair<*, *>).second as Int)
                2 -> {
                    servers = configUtil?.getServers()
                    populateServers()
                    restoreSpinnerSelections()
                }
                3, 5 -> {
                    networks = configUtil?.getNetworks()
                    customNetworks = configUtil?.getCustomNetworks()
                    populateNetworks(swCustom.isChecked)
                    restoreSpinnerSelections()
                    if (index == 5) showCreatorNote()
                }
                // A null or empty message shows no toast.
                4 -> (value as Pair<*, *>).first?.toString()?.takeIf { it.isNotEmpty() }
                    ?.let { ServiceConfigurator.showToast(requireContext(), it, 0, 0, false, 14) }
                6 -> (spServer.adapter as? BaseAdapter)?.notifyDataSetChanged()
            }
        }
    }

    /** The status carries the ordinal of the connection level. */
    private fun showLevel(level: Int) = fragment.run {
        when (level) {
            ConnectionLevel.LEVEL_CONNECTED.ordinal -> {
                connectionActive = true
                setControlsEnabled(false)
                viewBinding.btnConnect.setText(R.string.label_disconnect)
                if (timerEnabled) {
                    // Any running timer is cancelled first, so only one counts down, started from
                    // getUserTime.
                    creditTimer?.cancel()
                    creditTimer = CreditCountDownTimer(getUserTime(), this).also { it.start() }
                }
            }
            // -1 is handled the same as not connected and auth failed: the timer stops and the
            // controls are enabled again.
            ConnectionLevel.LEVEL_NOTCONNECTED.ordinal, ConnectionLevel.LEVEL_AUTH_FAILED.ordinal, -1 -> {
                connectionActive = false
                creditTimer?.cancel()
                setControlsEnabled(true)
                viewBinding.btnConnect.setText(R.string.label_connect)
            }
            else -> {
                // Every other level keeps the controls disabled and shows the connecting label.
                setControlsEnabled(false)
                viewBinding.btnConnect.setText(R.string.label_connecting)
            }
        }
    }
}
