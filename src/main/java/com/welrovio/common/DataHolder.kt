package com.welrovio.common

import android.os.Bundle

/** The connection bundle built by the home screen, read by whichever tunnel service is started. */
object DataHolder {
    @JvmField
    var bundle: Bundle? = null
}
