package unnamed

import android.os.Bundle
import com.belvetec.ang.service.AuthService

/** Starts a new auth session of [service] for [extras], replacing the running one. */
class DelayedAuthRunnable(private val service: AuthService, private val extras: Bundle?) : Runnable {
    constructor(extras: Bundle?, service: AuthService) : this(service, extras)

    override fun run() {
        service.authSession?.stop()
        service.authSession = AuthSession(service, extras).also { it.start() }
    }
}
