package unnamed

import android.os.Bundle
import com.belvetec.ang.service.AuthService

/**
 * Starts a new auth session of [service] for [extras], replacing the running one. An auth start
 * (extras first) connects once the core runs; the step after startConnection (service first) only
 * watches the core, so it does not connect again.
 */
class DelayedAuthRunnable(private val service: AuthService, private val extras: Bundle?, private val connect: Boolean = false) : Runnable {
    constructor(extras: Bundle?, service: AuthService) : this(service, extras, true)

    override fun run() {
        service.authSession?.stop()
        service.authSession = AuthSession(service, extras, connect).also { it.start() }
    }
}
