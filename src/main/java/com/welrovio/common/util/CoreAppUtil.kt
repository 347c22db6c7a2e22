/*
 * Shared helpers: formatSize renders a byte count as a localized size string, setWakeLock takes or
 * releases a partial wake lock held in one object field, and vibrateIfEnabled gives short feedback
 * unless the stored setting turns it off. A release call acts only on a lock that an earlier
 * acquire stored.
 */
package com.welrovio.common.util

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.PowerManager
import android.os.Vibrator
import android.os.VibratorManager

import com.welrovio.common.R
import com.tencent.mmkv.MMKV

import kotlin.math.ln
import kotlin.math.pow

import unnamed.VibrationHelper

object CoreAppUtil {

    @JvmStatic
    fun formatSize(bytes: Long, si: Boolean, res: Resources): String {
        // In si mode bytes are counted as bits in steps of 1000, else as bytes in steps of 1024:
        // 1500 bytes gives 1.46 with size_kb, or 12000 bits shown as 12.0 with size_kbit.
        val unit = if (si) 1000 else 1024
        val count = if (si) (8 * bytes) else bytes
        val amount: Double = count.toDouble()
        // The exponent counts whole unit steps and is held to 0..3; zero bytes gives minus
        // infinity here, which ends at 0, so zero shows in the smallest unit.
        val exp = (ln(amount) / ln(unit.toDouble())).toInt()
        val capped = if (exp > 3) 3 else exp
        val exponent = if (capped <= 0) 0 else capped
        val f = (amount / unit.toDouble().pow(exponent.toDouble())).toFloat()

        return if (si) {
            when (exponent) {
                0 -> res.getString(R.string.size_bit, f)
                1 -> res.getString(R.string.size_kbit, f)
                2 -> res.getString(R.string.size_mbit, f)
                else -> res.getString(R.string.size_gbit, f)
            }
        } else {
            when (exponent) {
                0 -> res.getString(R.string.size_b, f)
                1 -> res.getString(R.string.size_kb, f)
                2 -> res.getString(R.string.size_mb, f)
                else -> res.getString(R.string.size_gb, f)
            }
        }
    }


    fun log(item: String, tag: String = "") {
        // Intentionally left empty.
    }


    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun setWakeLock(context: Context, aquire: Boolean) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock taken at start is kept, so that the stop releases that one.
        val wakeLock = if (aquire) powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "${context.packageName}::WakeTag"
        ).also { this.wakeLock = it } else this.wakeLock ?: return

        //acquire wake lock for 2 hours
        if (aquire)
            wakeLock.acquire(1000 * 60 * 60 * 2L)
        else
            if (wakeLock.isHeld)
                // A lock whose timeout has run out is no longer held, so the check skips release
                // for it.
                wakeLock.release()
    }


    @JvmStatic
    fun vibrateIfEnabled(context: Context) {
        // Vibration stays on unless enableVibrate in the SETTING store is false.
        val mmkv = MMKV.mmkvWithID("SETTING")
        val shouldVibrate = mmkv.decodeBool("enableVibrate", true)
        if (!shouldVibrate) return

        // API 31 and up use VibratorManager's default vibrator, 26 to 30 use the same effect on
        // Vibrator, and older versions get a 100 ms pulse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator.vibrate(VibrationHelper.defaultEffect())
        } else {
            @Suppress("DEPRECATION")
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationHelper.defaultEffect())
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(100L)
            }
        }
    }


}
