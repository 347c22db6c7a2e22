package unnamed

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.widget.Toast
import com.welrovio.common.services.TimerService
import com.welrovio.common.services.tether.TetherService
import com.welrovio.common.tunnel.utils.VpnUtils

object ServiceConfigurator {
    /**
     * Shows text as a toast. duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1); type (4 error,
     * 3 warning, 0 plain), withIcon and defaultsMask (which of them the caller left at default) do
     * not change a plain toast.
     */
    @JvmStatic
    fun showToast(context: Context, text: String, duration: Int, type: Int, withIcon: Boolean, defaultsMask: Int) {
        Toast.makeText(context, text, if (duration == Toast.LENGTH_LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * Starts the helper services a connected tunnel asked for: the time-credit timer and the
     * tether proxy. The pinger has no service in this app.
     */
    @JvmStatic
    fun configure(context: Context, pinger: Boolean, timer: Boolean, tether: Boolean) {
        if (timer) startService(context, TimerService::class.java, false, null)
        if (tether) startService(context, TetherService::class.java, true, null)
    }

    /** Foreground services must call startForeground themselves. */
    @JvmStatic
    fun startService(context: Context, service: Class<*>, foreground: Boolean, extras: Bundle?) {
        val intent = Intent(context, service)
        if (extras != null) intent.putExtras(extras)
        if (foreground) ServiceStarter.startForegroundService(context, intent) else context.startService(intent)
    }

    @JvmStatic
    fun stopService(context: Context, service: Class<*>) {
        context.stopService(Intent(context, service))
    }

    /** When a tunnel stops, its helper services stop with it. */
    @JvmStatic
    fun onServiceStopped(context: Context) {
        stopService(context, TimerService::class.java)
        stopService(context, TetherService::class.java)
    }

    @JvmStatic
    fun fromHtml(html: String): Spanned =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        else @Suppress("DEPRECATION") Html.fromHtml(html)

    /** A DNSTT resolver must be given as an IPv4 address. */
    @JvmStatic
    fun isValidDns(dns: String?): Boolean = dns != null && VpnUtils.v4AddressPattern.matcher(dns).matches()
}

object AppExtensions {
    @JvmStatic
    fun showToast(context: Context, text: String, duration: Int, type: Int, withIcon: Boolean, defaultsMask: Int) =
        ServiceConfigurator.showToast(context, text, duration, type, withIcon, defaultsMask)

    /** True for an IPv4 or IPv6 literal, which needs no resolving. */
    @JvmStatic
    fun isIpAddress(host: String): Boolean = VpnUtils.v4AddressPattern.matcher(host).matches() ||
        VpnUtils.sixDotZeroP.matcher(host).matches() || VpnUtils.sixDotFiveP.matcher(host).matches()
}

fun Context.showMessage(text: String) = ServiceConfigurator.showToast(this, text, Toast.LENGTH_SHORT, 0, false, 0)

fun showMessage(context: Context, text: String, duration: Int, type: Int, withIcon: Boolean, defaultsMask: Int) =
    ServiceConfigurator.showToast(context, text, duration, type, withIcon, defaultsMask)

fun startHelperServices(context: Context, pinger: Boolean, timer: Boolean, tether: Boolean) =
    ServiceConfigurator.configure(context, pinger, timer, tether)
