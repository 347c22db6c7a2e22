package com.welrovio.common.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.tencent.mmkv.MMKV
import com.welrovio.common.R
import com.welrovio.common.vpnstatus.VpnStatus

/**
 * Spends the time credit while a tunnel runs: the stored "userTime" is counted down each second
 * and at zero the tunnel is told to stop ("STOP_TUNNEL").
 */
class TimerService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var endsAt = 0L
    private var lastWritten = -1L
    private val tick = Runnable { countDown() }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(tick)
        lastWritten = -1L
        VpnStatus.logInfo(getString(R.string.service_started).format(serviceTag))
        countDown()
        return START_NOT_STICKY
    }

    private fun countDown() {
        val kv = MMKV.defaultMMKV()
        val now = SystemClock.elapsedRealtime()
        val stored = kv.f(0L, "userTime")
        // A credit written by someone else (start, reward, the screen's own timer) is counted from now.
        if (stored != lastWritten) endsAt = now + stored
        val left = maxOf(0L, endsAt - now)
        kv.l(left, "userTime")
        lastWritten = left
        if (left > 0) {
            handler.postDelayed(tick, minOf(1000L, left))
        } else {
            VpnStatus.logInfo(getString(R.string.time_credit_used_up))
            VpnStatus.updateState("EXITING", "STOP_TUNNEL")
            stopSelf()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        VpnStatus.logInfo(getString(R.string.service_stopped).format(serviceTag))
        super.onDestroy()
    }

    companion object {
        const val serviceTag = "Credit timer"
    }
}
