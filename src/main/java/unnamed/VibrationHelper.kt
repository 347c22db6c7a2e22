package unnamed

import android.os.Build
import android.os.VibrationEffect
import androidx.annotation.RequiresApi

object VibrationHelper {
    /** One 100 ms pulse, as the pre-Oreo path vibrates. */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.O)
    fun defaultEffect(): VibrationEffect = VibrationEffect.createOneShot(100L, VibrationEffect.DEFAULT_AMPLITUDE)
}
