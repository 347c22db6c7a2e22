/*
 * Handles the tunnel stop and restart broadcasts. A stop calls HysteriaHelper.stop directly. A
 * restart is passed on as a local broadcast with HysteriaService.restartAction, which reaches only
 * receivers in this process.
 */
package com.welrovio.hysteria

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.welrovio.hysteria.core.HysteriaHelper
import com.welrovio.hysteria.core.HysteriaService

class MainReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        // Intents with no action, or with any other action, are ignored.
        val action = intent.action ?: return

        when (action) {
            StopReceiverAction -> {
                HysteriaHelper.stop(context)
            }

            RestartReceiverAction -> {
                val restartIntent = Intent(HysteriaService.restartAction)
                LocalBroadcastManager.getInstance(context).sendBroadcast(restartIntent)
            }

        }
    }

    companion object {
        const val StopReceiverAction = "tunnelServiceStop"
        const val RestartReceiverAction = "tunnelServiceRestart"
    }
}
