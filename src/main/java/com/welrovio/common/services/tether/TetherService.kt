/*
 * Runs a tethering proxy as a foreground service. Each start command launches a TetherProxyTask
 * worker, given this service, unless one is already alive. It then logs the start through
 * VpnStatus and posts an ongoing notification that opens the home screen. Destroying the service
 * closes serverSocket, interrupts the worker, drops the notification and logs the stop.
 */
package com.welrovio.common.services.tether

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.IBinder

import com.welrovio.common.R
import com.welrovio.common.vpnstatus.VpnStatus

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.ServerSocket

import unnamed.TetherProxyTask
import unnamed.NotificationBuilderApi26

class TetherService : Service() {
    @JvmField
    var workerThread: Thread? = null
    @JvmField
    var serverSocket: ServerSocket? = null
    @JvmField
    val serviceTag = "Tether"

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        try {
            // Closing the socket before the interrupt lets any call blocked on it return; a close
            // error is ignored so shutdown still finishes.
            serverSocket?.close()
        } catch (ignored: IOException) {
        }

        workerThread?.interrupt()
        stopForeground(true)

        VpnStatus.logInfo(
            String.format(
                getString(R.string.service_stopped),
                serviceTag
            )
        )
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A running proxy is kept; only a first start, or one after it ended, starts the worker.
        if (workerThread?.isAlive != true) {
            workerThread = Thread(TetherProxyTask(21, this))
            // A worker that has ended is replaced by a new thread, because a Thread cannot be
            // started twice.
            workerThread!!.start()
        }

        VpnStatus.logInfo(
            String.format(
                getString(R.string.service_started),
                serviceTag
            )
        )


        // One id serves both notify and startForeground, so repeated starts replace a single
        // notification instead of adding more.
        val notificationId = -1871844132
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val packageName = packageName

        val launchIntent = Intent()
        launchIntent.setPackage(packageName)
        // The target is a class path built from the package name, so HomeActivity must sit at that
        // path in this package.
        launchIntent.setComponent(ComponentName(this, packageName + ".presentation.home.HomeActivity"))
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val builder = Notification.Builder(this)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(getString(R.string.tether_notification_title))
            .setContentText(getString(R.string.app_tether_name))
            .setContentIntent(contentIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setWhen(0)

        // These are set by reflection; if a method is missing or fails, the trace is printed and
        // the notification is built without that setting.
        try {
            builder.javaClass.getMethod("setPriority", Int::class.javaPrimitiveType).invoke(
                builder,
                -2
            )
            builder.javaClass.getMethod("setUsesChronometer", Boolean::class.javaPrimitiveType)
                .invoke(builder, true)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        builder.setCategory(Notification.CATEGORY_SERVICE)
        builder.setLocalOnly(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setShowWhen(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationBuilderApi26.configure(builder)
        }

        notificationManager.notify(notificationId, builder.build())

        // Builds the notification a second time to promote the service to foreground under the
        // same id.
        startForeground(notificationId, builder.build())
        return 1
    }

    companion object {
        const val defaultCode = 0
    }
}
