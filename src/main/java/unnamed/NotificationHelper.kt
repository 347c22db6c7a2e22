/*
 * Registers the three fixed notification channel ids with their importance levels on Android 8.0
 * and later. setChannelId attaches one of those ids to a builder.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.welrovio.common.R

/** Tunnel notifications go to one of three channels: background status, new status, user request. */
object NotificationHelper {
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun setChannelId(builder: Notification.Builder, channel: String) {
        builder.setChannelId(channel)
    }

    @JvmStatic
    fun createChannels(context: Context) {
        // Channels exist only from API 26 on; earlier versions need none, so this returns without
        // work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not fail, so this can run before every
        // service start.
        listOf(
            NotificationChannel("openvpn_bg", context.getString(R.string.channel_name_background), NotificationManager.IMPORTANCE_MIN),
            NotificationChannel("openvpn_newstat", context.getString(R.string.channel_name_status), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("openvpn_userreq", context.getString(R.string.channel_name_userreq), NotificationManager.IMPORTANCE_HIGH),
        ).forEach(manager::createNotificationChannel)
    }
}
