/*
 * Runs the steps around a connection: onStartCommand either marks the connection up at once
 * through startConnection or, when the isAuth extra is true, posts a delayed auth runnable to the
 * main thread. stopAuth tears the connection state down after a timeout or failure. Both paths
 * report through VpnStatus state updates and log lines and end with stopSelf. startConnection
 * reads the MMKV store opened in onCreate, which Android always runs before onStartCommand.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.welrovio.common.util.CoreAppUtil
import com.welrovio.common.vpnstatus.VpnStatus
import com.tencent.mmkv.MMKV
import com.belvetec.ang.R
import com.belvetec.ang.util.MessageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.AuthSession
import unnamed.DelayedAuthRunnable
import unnamed.SocksPortMonitor
import unnamed.showMessage
import unnamed.startHelperServices

class AuthService : Service() {

    private lateinit var kvPreferences: MMKV
    /**
     * Public so other code can assign it; onDestroy stops it when it is set.
     */
    var authSession: AuthSession? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        kvPreferences = MMKV.mmkvWithID("SETTING")
    }

    override fun onDestroy() {
        authSession?.stop()
        super.onDestroy()
    }

    /**
     * With auth true a timeout message is shown; otherwise the state becomes EXITING with
     * AUTH_FAILED. Either way the same disconnect sequence follows: log, DISCONNECTED state,
     * action broadcast with code 4, then stopSelf.
     */
    fun stopAuth(auth: Boolean) {
        if (auth) {
            val terminateMessage = getString(R.string.v2r_status_auth_timeout)
            showMessage(this, terminateMessage, 0, 4, false, 10)
        } else {
            VpnStatus.updateState("EXITING", "AUTH_FAILED")
        }

        VpnStatus.logMessage(getString(R.string.core_stopped))
        VpnStatus.updateState("DISCONNECTED", getString(R.string.connection_state_disconnected))
        VpnStatus.logMessage(getString(R.string.connection_state_disconnected))
        MessageUtil.sendMessage(this, "com.belvetec.ang.action.service", 4)
        stopSelf()
    }

    fun startConnection(extras: Bundle?) {
        VpnStatus.updateState("CONNECTED", getString(R.string.connection_state_connected))
        VpnStatus.logMessage(getString(R.string.connection_state_connected))

        // The note is logged only when a disallowedApps array is present; a missing
        // allowDisallowedApps flag counts as allowed.
        if (extras?.getStringArray("disallowedApps") != null) {
            val message =
                if (extras.getBoolean("allowDisallowedApps", true))
                    "<b>${getString(R.string.disallowed_apps_allowed)}</b>"
                else "<b>${getString(R.string.disallowed_apps_disallowed)}</b>"

            VpnStatus.logMessage(message)
        }

        VpnStatus.logMessage(getString(R.string.network_monitor))
        GlobalScope.launch(Dispatchers.IO, block = SocksPortMonitor(this, 10808, null))

        // Pinger and timer default to on both when extras is null and when the key is absent;
        // tethering defaults to off.
        val enableAutoPinger = extras?.getBoolean("enablePinger", true) ?: true
        val enableAutoTimer = extras?.getBoolean("enableTimer", true) ?: true
        val shouldWork = kvPreferences.decodeBool("enableTether", false)

        startHelperServices(this, enableAutoPinger, enableAutoTimer, shouldWork)

        CoreAppUtil.vibrateIfEnabled(baseContext)

        // The runnable is posted 500 ms later, and only when the settings store holds at least one
        // entry.
        if (kvPreferences.count() > 0) {
            Handler(mainLooper).postDelayed(DelayedAuthRunnable(this, extras), 500)
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        intent.extras?.let { bundle ->
            if (!bundle.getBoolean("isAuth")) {
                startConnection(bundle)
                stopSelf()
            } else {
                Handler(Looper.getMainLooper()).postDelayed(DelayedAuthRunnable(bundle, this), 500)
            }
        } ?: run {
            MessageUtil.sendMessage(this, "com.belvetec.ang.action.service", 4)
            stopSelf()
        }

        return START_REDELIVER_INTENT
    }

    companion object {
        const val startMode = 0
    }
}
