/*
 * Runs a Hysteria tunnel as a foreground VPN service. onStartCommand posts the ongoing
 * notification, then startTunnel starts the Hysteria client with the configuration text from
 * DataHolder.bundle, along with a HysteriaVpnThread. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, handles restart (stop, then start) and stop (stop, leave the
 * foreground, end the service). vpnThread doubles as the running flag: startTunnel does nothing
 * while it is set and stopTunnel does nothing while it is null, so repeated starts or stops have
 * no effect.
 */
package com.welrovio.hysteria.core

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovio.common.DataHolder
import com.welrovio.common.vpnstatus.VpnStatus
import com.welrovio.hysteria.R
import libhysteria.HysteriaClient
import unnamed.NotificationHelper

class HysteriaService : VpnService() {
    private var vpnThread: HysteriaVpnThread? = null

    private val controlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                restartAction -> {
                    stopTunnel()
                    startTunnel()
                }
                stopAction -> {
                    stopTunnel()
                    stopForeground(true)
                    stopSelf()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(restartAction)
        filter.addAction(stopAction)
        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val builder = Notification.Builder(this)
            .setSmallIcon(R.mipmap.ic_notification)
            .setContentTitle(DataHolder.bundle?.getString("titleMain") ?: getString(R.string.app_name))
            .setContentText(getString(R.string.client_name))
            .setContentIntent(getPendingIntent(this))
            .setOngoing(true)
        // Android 8 and later need a channel id on the notification before it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.setChannelId(builder, "openvpn_bg")
        startForeground(notificationId, builder.build())
        startTunnel()
        // When the system restarts the service, the intent may be null. startTunnel reads its
        // configuration from DataHolder, not from the intent, and if the bundle is gone it logs an
        // error and stops.
        return START_STICKY
    }

    @Synchronized
    private fun startTunnel() {
        if (vpnThread != null) return
        val conf = DataHolder.bundle?.getString("hysteriaConf")
        if (conf == null) {
            VpnStatus.logError("Hysteria: no configuration")
            stopSelf()
            return
        }
        VpnStatus.updateState("CONNECTING", getString(R.string.client_name))
        HysteriaClient.start(conf)
        vpnThread = HysteriaVpnThread(this).also { it.start() }
    }

    @Synchronized
    private fun stopTunnel() {
        val thread = vpnThread ?: return
        // vpnThread is cleared before the client is stopped, so a second call finds null and
        // returns without reporting DISCONNECTED again.
        vpnThread = null
        thread.interrupt()
        HysteriaClient.stop()
        VpnStatus.updateState("DISCONNECTED", getString(R.string.connection_state_disconnected))
    }

    override fun onRevoke() {
        stopTunnel()
        stopSelf()
    }

    override fun onDestroy() {
        stopTunnel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver)
        super.onDestroy()
    }

    companion object {
        const val restartAction = "com.welrovio.hysteria.core.HysteriaService::restart"
        const val stopAction = "com.welrovio.hysteria.core.HysteriaService::stop"
        private const val notificationId = 1080

        /**
         * Tapping the notification opens the app's home activity by class name. CLEAR_TOP clears
         * the activities above an existing instance rather than stacking a new one, and the
         * pending intent is immutable.
         */
        @JvmStatic
        fun getPendingIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.setPackage(context.packageName)
            intent.setComponent(ComponentName(context, context.packageName + ".presentation.home.HomeActivity"))
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
