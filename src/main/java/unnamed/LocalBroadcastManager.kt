package unnamed

import android.content.Context
import android.content.Intent

/** The same local broadcast as LocalBroadcaster, under the name HomeActivity uses; c sends. */
class LocalBroadcastManager private constructor(private val target: LocalBroadcaster) {
    fun c(intent: Intent): Boolean = target.sendBroadcast(intent)

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = LocalBroadcastManager(LocalBroadcaster.getInstance(context))
    }
}
