/*
 * Asks a running HysteriaService to stop by sending its stop action through the process-local
 * broadcast manager.
 */
package com.welrovio.hysteria.core

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

object HysteriaHelper {
    @JvmStatic
    fun stop(context: Context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(HysteriaService.stopAction))
    }
}
