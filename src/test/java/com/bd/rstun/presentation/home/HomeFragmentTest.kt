/*
 * Robolectric tests for HomeFragment's connect path: SSH and OpenVPN starts, the server-type
 * switch, custom-method field checks, imported configs, the server import picker and the SSH stop
 * broadcast. Before each test the MMKV store, DataHolder.bundle and VpnStatus are reset and a
 * resources file with one local SSH server and one TCP network is written, so the fragment starts
 * with one server row. What the fragment would start is read from the shadowed application's
 * started services, from started activities and from DataHolder.bundle.
 */
package com.bd.rstun.presentation.home

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bd.rstun.R
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.welrovio.common.DataHolder
import com.welrovio.common.vpnstatus.VpnStatus
import com.welrovio.common.domain.Network
import com.welrovio.common.domain.Server
import com.welrovio.common.domain.ServerType
import com.welrovio.openssh.OpenSSHService
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.ServerSpinnerAdapter
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val kv = MMKV.defaultMMKV()
    /**
     * Set by start and used by helpers that drive the activity's menu, dialogs and results.
     */
    private lateinit var activity: HomeActivity

    @Before
    fun reset() {
        kv.clearAll()
        DataHolder.bundle = null
        // Puts the shared VpnStatus back to NOPROCESS so a state left by an earlier test does not
        // reach the fragment.
        VpnStatus.updateState("NOPROCESS", "")
        writeConfig(2222)
    }

    private fun writeConfig(sshPort: Int) {
        val server = Server(flag = "xx", name = "Local", info = "test", host = "127.0.0.1", ssh = Server.Ssh(ssh = sshPort, ssl = 443),
            account = Server.Account("user", "pass"))
        val network = Network("TCP", "Direct", "plain", proto = "1")
        File(app.filesDir, "resources").writeText(Gson().toJson(mapOf("servers" to listOf(server), "networks" to listOf(network),
            "blockedApps" to listOf<Any>(), "allowedGames" to listOf<Any>())))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): HomeFragment {
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        // Binding to the OpenVPN service on resume is recorded too; only what the fragment starts later counts.
        shadowOf(app).clearStartedServices()
        return activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
    }

    /**
     * Selects the row and also calls the selection listener directly, so the fragment reacts
     * without depending on when the spinner would report it.
     */
    private fun HomeFragment.chooseNetwork(row: Int) {
        spNetwork.setSelection(row)
        spNetwork.onItemSelectedListener!!.onItemSelected(spNetwork, null, row, row.toLong())
    }

    @Test
    fun connect_ssh_startsOpenSSHServiceWithBundle() {
        val f = start()
        // With no saved serverType the fragment starts on SSH.
        assertEquals(ServerType.SSH, f.chosenServerType)
        f.viewBinding.btnConnect.performClick()
        // The VPN permission is asked for first; granting it connects.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(OpenSSHService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("127.0.0.1", DataHolder.bundle!!.getString("server"))
        // The bundle carries the server host and the SSH port written by writeConfig.
        assertEquals(2222, DataHolder.bundle!!.getInt("serverPort"))
    }

    @Test
    fun openVpn_iconAtStart_connectAndDisconnectThroughTheEngine() {
        val server = Server(name = "Ovpn", info = "test", host = "127.0.0.1", openvpn = Server.Openvpn(tcp = 1194),
            account = Server.Account("user", "pass"), ovpnConf = Base64.encodeToString("cipher AES-256-GCM\n".toByteArray(), Base64.NO_WRAP))
        File(app.filesDir, "resources").writeText(Gson().toJson(mapOf("servers" to listOf(server),
            "networks" to listOf(Network("TCP", "Direct", "plain", proto = "0")), "blockedApps" to listOf<Any>(), "allowedGames" to listOf<Any>())))
        kv.encode("serverType", ServerType.OpenVPN.name)
        val engine = Robolectric.buildService(OpenVPNService::class.java).create().get()
        // Binding to OpenVPNService returns this engine's binder, so the fragment drives a service
        // instance the test can inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java),
            engine.onBind(Intent(OpenVPNService.START_SERVICE)))
        val f = start()
        // The icon already shows OpenVPN because serverType was saved before start.
        assertEquals(R.drawable.img_type_openvpn, shadowOf(f.ivServerType.drawable).createdFromResId)
        f.onConnectClicked()
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(LaunchVPN::class.java.name, launch.component!!.className)
        // LaunchVPN is asked for the temporary profile by its UUID.
        assertEquals(ProfileManager.tmpprofile!!.mUuid.toString(), launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"))
        // the engine reports the connection; the button stops it
        Robolectric.buildActivity(LaunchVPN::class.java, launch).create()
        idle()
        // The button text follows the level the engine reported.
        assertEquals(f.getString(R.string.label_disconnect), f.viewBinding.btnConnect.text.toString())
        f.viewBinding.btnConnect.performClick()
        idle()
        // The click makes the engine stop itself, and the button returns to the connect label.
        assertTrue(shadowOf(engine).isStoppedBySelf)
        assertEquals(f.getString(R.string.label_connect), f.viewBinding.btnConnect.text.toString())
    }

    @Test
    fun refreshServerStat_thenTypeIcon_switchesToNextType() {
        // A listening local socket with backlog 1 gives the stat check a port that accepts, so a
        // latency in ms is shown.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { socket ->
            writeConfig(socket.localPort)
            val f = start()
            val adapter = f.spServer.adapter as ServerSpinnerAdapter
            f.viewBinding.ivRefreshServerStat.performClick()
            // Waits up to 5 seconds, in 100 ms steps, for row 0's stat to arrive.
            repeat(50) { if (adapter.stats[0] == null) Thread.sleep(100) }
            assertTrue(adapter.stats[0]!!.endsWith(" ms"))
            // Clicking the type icon moves from SSH to Hysteria and saves the choice.
            f.viewBinding.ivServerType.performClick()
        }
        // f from inside the block is out of scope here, so the fragment is looked up again.
        val f = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        assertEquals(ServerType.Hysteria, f.chosenServerType)
        assertEquals("Hysteria", kv.decodeString("serverType"))
        // The only server has just SSH ports, and the Hysteria list shows no rows.
        assertEquals(0, f.spServer.adapter.count)
        // Connect with no server row offers the resources update and starts nothing.
        idle()
        f.onConnectClicked()
        assertTrue(ShadowDialog.getLatestDialog() === activity.resourceDialog)
        assertNull(DataHolder.bundle)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun customFields_showTheirErrorAndStartNothing() {
        val f = start()
        f.swCustom.isChecked = true
        idle()
        // Each call selects a row, tries to connect and expects the given field error with no
        // service started and no bundle set; fields filled before a later call stay filled, so
        // each row fails on its own field.
        fun check(row: Int, field: EditText, error: String) {
            f.chooseNetwork(row)
            f.onConnectClicked()
            assertEquals(error, field.error?.toString())
            assertNull(shadowOf(app).nextStartedService)
            assertNull(DataHolder.bundle)
        }
        // Rows of the "custom" asset: 1 TCP + Payload, 4 TCP + Proxy + Payload, 5 DNSTT.
        check(1, f.viewBinding.etCustomPayload, f.getString(R.string.message_field_required, "Payload"))
        // A valid payload lets row 4 pass the payload check and fail on the proxy value host.
        f.viewBinding.etCustomPayload.setText("GET / HTTP/1.1[crlf][crlf]")
        f.viewBinding.etCustomProxy.setText("host")
        check(4, f.viewBinding.etCustomProxy, f.getString(R.string.message_invalid_proxy))
        // 1.2.3 is not a full address, so the DNSTT row fails on the DNS field.
        f.viewBinding.etCustomDnsttDns.setText("1.2.3")
        check(5, f.viewBinding.etCustomDnsttDns, f.getString(R.string.message_invalid_dns))
    }

    /**
     * Writes the text to a cache file, opens import from the drawer, confirms the dialog and
     * answers the file picker with that file, idling so the import runs.
     */
    private fun importConfig(text: String) {
        val file = File(app.cacheDir, "config.json").apply { writeText(text) }
        activity.viewBinding.navigationView.menu.performIdentifierAction(R.id.nav_import, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Earlier activity-for-result starts are skipped until the GET_CONTENT picker is found;
        // first throws if there is none.
        val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun importedConfig_connectsWithItsValues_missingBadOrExpiredIsRefused() {
        val f = start()
        f.swCustom.isChecked = true
        idle()
        f.chooseNetwork(0)
        f.onConnectClicked()
        // Row 0 with custom on needs an imported config, and none exists yet.
        assertEquals(f.getString(R.string.message_no_imported_config_present), ShadowToast.getTextOfLatestToast())
        // Text that is not JSON and a config holding only a method and proxy both fail to import
        // and save no method.
        for (bad in listOf("not json", """{"method":"TCP + Proxy","proxy":"127.0.0.1"}""")) {
            ShadowToast.reset()
            importConfig(bad)
            assertEquals(f.getString(R.string.message_import_failed), ShadowToast.getTextOfLatestToast())
            assertNull(kv.decodeString("method"))
        }

        importConfig("""{"method":"SSL + Payload","payload":"GET / HTTP/1.1[crlf][crlf]","sni":"imp.test","message":"Hello",""" +
            """"importValidity":${System.currentTimeMillis() + 3600_000}}""")
        assertTrue(f.viewBinding.tvCreatorMessage.text.contains("Hello"))
        f.chooseNetwork(0)
        f.onConnectClicked()
        // Connecting sends the imported method, payload and SNI, with port 443 matching the
        // server's SSL port.
        assertEquals(listOf("SSL + Payload", "GET / HTTP/1.1[crlf][crlf]", "imp.test", 443), DataHolder.bundle!!.run {
            listOf(getString("connectMethod"), getString("payload"), getString("sni"), getInt("serverPort")) })
        assertTrue(kv.decodeBool("useImport", false))

        DataHolder.bundle = null
        // A validity one second in the past makes the next connect refuse with the expired
        // message.
        importConfig("""{"payload":"GET / HTTP/1.1","importValidity":${System.currentTimeMillis() - 1000}}""")
        f.onConnectClicked()
        assertEquals(f.getString(R.string.message_config_is_expired), ShadowToast.getTextOfLatestToast())
        assertNull(DataHolder.bundle)
    }

    @Test
    fun importButton_pickedFile_writesImportedServerAndNetwork() {
        val f = start()
        val picked = File(app.cacheDir, "servers.json")
        // The picked file holds both servers and networks, and the import writes them to two
        // separate files.
        picked.writeText("""{"servers":[{"name":"Imp","host":"127.0.0.1","ssh":{"ssh":22}}],"networks":[{"method":"TCP","name":"ImpNet","proto":"1"}]}""")
        f.viewBinding.btnImport.performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        val servers = JSONObject(File(app.filesDir, "importedServer").readText()).getJSONArray("servers")
        val networks = JSONObject(File(app.filesDir, "importedNetwork").readText()).getJSONArray("networks")
        assertEquals("Imp", servers.getJSONObject(0).getString("name"))
        assertEquals("ImpNet", networks.getJSONObject(0).getString("name"))
    }

    @Test
    fun disconnect_ssh_sendsStopTunnelBroadcast() {
        val f = start()
        val received = ArrayList<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.action)
            }
        }, IntentFilter("::stopTunnelService"))
        // Marks a connection as active without starting one; stopping on the SSH type sends the
        // stop broadcast and clears the flag.
        f.connectionActive = true
        f.stopVpnConnection()
        idle()
        assertEquals(listOf("::stopTunnelService"), received)
        assertTrue(!f.connectionActive)
    }
}
