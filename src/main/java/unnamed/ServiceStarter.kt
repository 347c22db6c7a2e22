package unnamed

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object ServiceStarter {
    /** The tunnel services post their notifications to NotificationHelper's channels, made here first. */
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        NotificationHelper.createChannels(context)
        ContextCompat.startForegroundService(context, intent)
    }
}
