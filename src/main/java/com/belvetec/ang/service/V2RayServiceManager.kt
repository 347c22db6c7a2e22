/*
 * Starts the V2Ray core from the shared connection bundle and hands that bundle to AuthService. A
 * receiver on the application context then stops or restarts the core when an in-app broadcast to
 * ACTION_SERVICE carries MSG_STATE_STOP or MSG_STATE_RESTART under "key". receiverContext records
 * that this receiver is registered, so startV2Ray registers it at most once until stop unregisters
 * it.
 */
package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.welrovio.common.DataHolder
import libv2ray.V2RayPoint
import unnamed.ServiceConfigurator

object V2RayServiceManager {
    const val ACTION_SERVICE = "com.belvetec.ang.action.service"
    const val MSG_STATE_STOP = 4
    const val MSG_STATE_RESTART = 7

    /** The V2Ray core. */
    @JvmField
    val v2rayPoint = V2RayPoint()
    private var receiverContext: Context? = null

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra("key", 0)) {
                MSG_STATE_STOP -> stop()
                MSG_STATE_RESTART -> {
                    stop()
                    startV2Ray(context)
                }
            }
        }
    }

    /** Starts the core with the V2Ray configuration of DataHolder.bundle, then AuthService with that bundle. */
    @JvmStatic
    fun startV2Ray(context: Context) {
        val bundle = DataHolder.bundle
        val appContext = context.applicationContext
        // When the bundle is null or the core is already running, the core start is skipped, but
        // AuthService below is started in every case.
        if (bundle != null && !v2rayPoint.isRunning) {
            v2rayPoint.configureFileContent = bundle.getString("v2rayConf", "")
            v2rayPoint.runLoop(false)
            if (receiverContext == null) {
                val filter = IntentFilter(ACTION_SERVICE)
                if (Build.VERSION.SDK_INT >= 33) appContext.registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                else appContext.registerReceiver(messageReceiver, filter)
                receiverContext = appContext
            }
        }
        val intent = Intent(appContext, AuthService::class.java)
        bundle?.let { intent.putExtras(it) }
        appContext.startService(intent)
    }

    /**
     * receiverContext is cleared after unregistering, so the next start registers the receiver
     * again. Calling stop while nothing is registered only stops the loop.
     */
    private fun stop() {
        v2rayPoint.stopLoop()
        receiverContext?.let { ServiceConfigurator.onServiceStopped(it) }
        receiverContext?.unregisterReceiver(messageReceiver)
        receiverContext = null
    }
}
