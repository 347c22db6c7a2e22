package unnamed

import android.content.Context
import androidx.preference.PreferenceManager

/** Tunnel settings kept in the default preferences; ConfigUtil sets the BadVPN (udpgw) address. */
class ConfigValue(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /** "127.0.0.1:port" of the server's BadVPN gateway, or null for the default port 7300. */
    fun setBadVpnAddress(address: String?) {
        prefs.edit().putString("udpgw_address", address).apply()
    }
}
