package unnamed

import android.app.Activity
import android.content.ComponentName
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.volley.Response
import com.android.volley.VolleyError
import com.bd.rstun.R
import com.bd.rstun.presentation.home.HomeActivity
import com.bd.rstun.presentation.home.HomeFragment
import com.bd.rstun.util.FileUtil
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** The drawer's items; each closes the drawer. */
class DrawerItemListener(val activity: HomeActivity, val index: Int, val drawerLayout: DrawerLayout) :
    com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val dialog = when (item.itemId) {
            R.id.nav_about -> activity.aboutDialog
            R.id.nav_notification -> activity.notificationDialog
            R.id.nav_custom -> activity.customDialog
            R.id.nav_import -> activity.importDialog
            R.id.nav_exit -> activity.exitDialog
            else -> return false
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        dialog.show()
        return true
    }
}

/** A long click on the drawer's version opens the resources dialog. */
class VersionLongClickListener(val drawerLayout: DrawerLayout, val activity: HomeActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        drawerLayout.closeDrawer(GravityCompat.START)
        activity.resourceDialog.show()
        return true
    }
}

class WakeLockSwitchListener(val activity: HomeActivity, val switch: CompoundButton, val index: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        activity.kvPreferences.encode("cpuWakeLock", isChecked)
    }
}

/**
 * 0: back from the notification settings; 1: the notification permission answer; 2/3: the Volley
 * answer of fetchResources; 4: the consent information was updated; 5: the picked custom config file.
 */
class HomeActivityCallback(val activity: HomeActivity, val index: Int) : (Any?) -> Unit, Response.Listener<String>,
    Response.ErrorListener, ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun invoke(result: Any?) {
        if (index == 5) (result as ActivityResult).data?.data?.takeIf { result.resultCode == Activity.RESULT_OK }?.let { importConfig(it) }
        else if (index == 1 && result == false) activity.notificationDialog.show()
        else if (index == 0 && !NotificationManagerCompat.from(activity).areNotificationsEnabled())
            activity.showMessage(activity.getString(R.string.message_notifications_off))
    }

    override fun onResponse(response: String) {
        FileUtil.writeFile(activity, activity.filesDir.absolutePath, "resources", false, response)
        activity.loadConfig()
        // The Home tab refills its server and network rows from the new config.
        activity.viewModel._server.value = Pair("resources", activity.resourcesUrl)
        activity.viewModel._network.value = Pair("resources", activity.resourcesUrl)
        activity.viewModel._resMsg.value = Pair(activity.getString(R.string.message_resources_updated), null)
    }

    override fun onErrorResponse(error: VolleyError) {
        activity.viewModel._resMsg.value = Pair(null, error.toString())
    }

    override fun onConsentInfoUpdateSuccess() = activity.initAds()

    /**
     * A custom config is a JSON object of the keys that the custom switch's first row reads, with importValidity
     * in milliseconds since the epoch, stored as it is. Each key is stored where its readers read it; a key the
     * file lacks is removed. A proxy is host:port, as ConfigUtil splits it. Anything else gets the import-failed
     * message and changes nothing.
     */
    private fun importConfig(uri: Uri) {
        val config = try {
            JSONObject(activity.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } ?: "")
                .also { if (it.has("importValidity")) it.getLong("importValidity") } // a validity that is no number fails here
        } catch (e: JSONException) {
            null
        } catch (e: IOException) {
            null
        }
        if (config == null || CONFIG_KEYS.none(config::has) ||
            config.optString("proxy").let { it.isNotEmpty() && !HomeFragment.isValidHostPort(it) }) return activity.showMessage(activity.getString(R.string.message_import_failed))
        CONFIG_KEYS.forEach { activity.kvPreferences.encode(it, if (config.has(it)) config.getString(it) else null) }
        if (config.has("importValidity")) activity.kvPreferences.l(config.getLong("importValidity"), "importValidity")
        activity.viewModel.customInfo.value = true
    }

    companion object {
        val CONFIG_KEYS = listOf("method", "payload", "proxy", "sni", "requestHost", "dnsttDns", "importDns1", "message")
    }
}

class AdsInitializationListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        Log.i("ads", "initialized: " + status.adapterStatusMap.keys)
    }
}

class ConsentFailureListener(val index: Int) : ConsentInformation.OnConsentInfoUpdateFailureListener {
    override fun onConsentInfoUpdateFailure(error: FormError) {
        Log.w("consent", error.message)
    }
}

/** resMsg is (message, error): the fetch is over, so the progress dialog goes. */
class ResourcesMessageHandler(val index: Int, val activity: HomeActivity) : (Pair<String?, String?>) -> Unit {
    override fun invoke(msg: Pair<String?, String?>) {
        activity.progressDialog.dismiss()
        (msg.first ?: msg.second)?.let { activity.showMessage(it) }
    }
}

class StatusUpdateTask(
    val activity: HomeActivity, val status: String, val msg: String?, val level: ConnectionStatus?, val state: String?,
) : Runnable {
    override fun run() {
        val code = level?.ordinal ?: -1
        activity.viewModel._status.value = Pair(status, code)
        if (state != null) activity.viewModel._state.value = Pair(state, code)
        if (msg != null) activity.viewModel._message.value = Pair(msg, level?.ordinal)
    }
}

class TrafficUpdateTask(val index: Int, val activity: HomeActivity, val inData: String, val outData: String) : Runnable {
    override fun run() {
        activity.viewModel._traffic.value = Pair(inData, outData)
    }
}

/** Hands the bound OpenVPN service to HomeActivity (index 1) or HomeFragment (index 2). */
class VpnServiceConnection(val index: Int, val owner: Any) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) = set(binder as? IVpnService)

    override fun onServiceDisconnected(name: ComponentName?) = set(null)

    private fun set(service: IVpnService?) {
        if (index == 1) (owner as HomeActivity).vpnService = service else (owner as HomeFragment).vpnService = service
    }
}
