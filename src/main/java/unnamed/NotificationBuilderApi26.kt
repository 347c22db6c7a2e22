package unnamed

import android.app.Notification
import android.os.Build
import androidx.annotation.RequiresApi

/** Helper-service notifications (tether) sit in the background channel. */
object NotificationBuilderApi26 {
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun configure(builder: Notification.Builder) = NotificationHelper.setChannelId(builder, "openvpn_bg")
}
