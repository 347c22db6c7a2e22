package com.welrovio.hysteria.core

import android.content.Context
import android.content.Intent
import unnamed.LocalBroadcaster

object HysteriaHelper {
    @JvmStatic
    fun stop(context: Context) {
        LocalBroadcaster.getInstance(context).sendBroadcast(Intent(HysteriaService.stopAction))
    }
}
