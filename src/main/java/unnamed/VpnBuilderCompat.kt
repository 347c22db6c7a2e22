package unnamed

import android.net.VpnService
import android.os.Build
import androidx.annotation.RequiresApi

object VpnBuilderCompat {
    /** The tunnel follows the underlying network, so it is not reported as metered by itself. */
    @RequiresApi(Build.VERSION_CODES.Q)
    @JvmStatic
    fun configure(builder: VpnService.Builder) {
        builder.setMetered(false)
    }
}
