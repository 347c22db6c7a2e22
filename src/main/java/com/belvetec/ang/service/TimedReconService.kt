/*
 * Schedules one reconnect task on a timer whose delay comes from the autoReconTime setting,
 * replacing any timer still pending, and cancels it when the service is destroyed.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.welrovio.common.vpnstatus.VpnStatus
import com.tencent.mmkv.MMKV
import java.util.Timer
import unnamed.ReconTimerTask

class TimedReconService : Service() {
    private var timer: Timer? = null
    private lateinit var kvPreferences: MMKV

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        kvPreferences = MMKV.mmkvWithID("SETTING")
    }

    override fun onDestroy() {
        val message = getString(com.welrovio.common.R.string.service_stopped)
        VpnStatus.logMessage(message.format("Timer"))
        timer?.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only whether extras exist is checked; without them nothing is armed and START_NOT_STICKY
        // keeps Android from restarting the service.
        intent?.extras?.let {
            val timeInMinutes = kvPreferences.decodeInt("autoReconTime", 0)

            // Cancelling first leaves at most one pending task; a stored 5 fires after 5 × 1000 =
            // 5000 ms.
            timer?.cancel()
            timer = Timer().also { it.schedule(ReconTimerTask(this, 1), timeInMinutes * 1000L) }

            return START_STICKY
        } ?: run {
            return START_NOT_STICKY
        }
    }
}
