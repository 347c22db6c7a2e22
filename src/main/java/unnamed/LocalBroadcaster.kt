package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

/** Broadcasts inside this process only; receivers are called on the main thread after sendBroadcast returns. */
class LocalBroadcaster private constructor(private val context: Context) {
    private val receivers = LinkedHashMap<BroadcastReceiver, MutableList<IntentFilter>>()

    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) = synchronized(receivers) {
        receivers.getOrPut(receiver) { ArrayList() }.add(filter)
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) = synchronized(receivers) {
        receivers.remove(receiver)
        Unit
    }

    /** False when no registered receiver matches the intent. */
    fun sendBroadcast(intent: Intent): Boolean {
        val matching = synchronized(receivers) {
            receivers.filterValues { filters ->
                filters.any { it.match(intent.action, intent.type, intent.scheme, intent.data, intent.categories, "LocalBroadcaster") >= 0 }
            }.keys.toList()
        }
        if (matching.isEmpty()) return false
        Handler(Looper.getMainLooper()).post {
            for (receiver in matching) {
                if (synchronized(receivers) { receivers.containsKey(receiver) }) receiver.onReceive(context, intent)
            }
        }
        return true
    }

    companion object {
        private var instance: LocalBroadcaster? = null

        /** One instance per application context. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LocalBroadcaster {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: LocalBroadcaster(app).also { instance = it }
        }
    }
}
