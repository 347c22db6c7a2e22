package unnamed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.belvetec.ang.service.AuthService
import com.belvetec.ang.service.V2RayServiceManager

/**
 * Waits on the main looper until the V2Ray core runs: then the session of an auth start [connect]s, and a
 * session still not running after ten seconds ends through stopAuth(true).
 */
class AuthSession(private val service: AuthService, private val extras: Bundle?, private val connect: Boolean) : Runnable {
    private val handler = Handler(Looper.getMainLooper())
    private var deadline = 0L

    fun start() {
        deadline = SystemClock.elapsedRealtime() + 10_000L
        handler.post(this)
    }

    override fun run() {
        when {
            V2RayServiceManager.v2rayPoint.isRunning -> {
                if (connect) service.startConnection(extras)
            }
            SystemClock.elapsedRealtime() >= deadline -> service.stopAuth(true)
            else -> handler.postDelayed(this, 500)
        }
    }

    fun stop() {
        handler.removeCallbacks(this)
    }
}
