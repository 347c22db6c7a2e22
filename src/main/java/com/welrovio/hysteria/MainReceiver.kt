package com.welrovio.hysteria

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.welrovio.hysteria.core.HysteriaHelper
import com.welrovio.hysteria.core.HysteriaService

import unnamed.LocalBroadcaster

class MainReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        val action = intent.action ?: return

        when (action) {
            StopReceiverAction -> {
                HysteriaHelper.stop(context)
            }

            RestartReceiverAction -> {
                val ir = Intent(HysteriaService.restartAction)
                LocalBroadcaster.getInstance(context).sendBroadcast(ir)
            }

        }
    }

    companion object {
        const val StopReceiverAction = "tunnelServiceStop"
        const val RestartReceiverAction = "tunnelServiceRestart"
    }
}
