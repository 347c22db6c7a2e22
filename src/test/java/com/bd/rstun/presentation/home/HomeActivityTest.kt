/*
 * Robolectric tests for HomeActivity: the wake-lock drawer switch, about and exit dialogs,
 * VpnStatus state and byte counts reaching the view model, switching resources mode, and fetching
 * resources over HTTP from a local server. Each test starts from an empty default MMKV store and
 * idles the main looper after the activity starts.
 */
package com.bd.rstun.presentation.home

import android.app.Application
import android.os.Looper
import androidx.appcompat.widget.SwitchCompat
import com.bd.rstun.R
import com.bd.rstun.presentation.StartingActivity
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import com.welrovio.common.util.CoreAppUtil
import com.welrovio.common.vpnstatus.VpnStatus
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The store the activity reads and writes; clearing it before each test keeps saved settings
     * from leaking between tests.
     */
    private val kv = MMKV.defaultMMKV()

    @Before
    fun clear() = kv.clearAll()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): HomeActivity {
        // Idling after setup runs the work the activity posted while starting.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }
    }

    @Test
    fun drawerSwitchDialogsAndBackPress() {
        val activity = start()
        val wakeLock = activity.viewBinding.navigationView.menu.findItem(R.id.wakelock).actionView as SwitchCompat
        wakeLock.isChecked = true
        // Checking the switch writes cpuWakeLock to the store at once.
        assertTrue(kv.decodeBool("cpuWakeLock", false))

        activity.viewBinding.navigationView.menu.performIdentifierAction(R.id.nav_about, 0)
        assertTrue(activity.aboutDialog.isShowing)
        // With the about dialog open, back shows the exit dialog and the activity keeps running.
        activity.onBackPressed()
        assertTrue(activity.exitDialog.isShowing)
        assertFalse(activity.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog() === activity.exitDialog)
    }

    @Test
    fun statusAndByteCountReachTheViewModel() {
        val activity = start()
        VpnStatus.updateState("CONNECTED", "tunnel up")
        VpnStatus.updateByteCount(4096, 2048)
        idle()
        assertEquals("tunnel up", activity.viewModel.status.value!!.first)
        // The same text also arrives as a message, paired with 0.
        assertEquals(Pair("tunnel up", 0), activity.viewModel.message.value)
        val res = activity.resources
        // Traffic holds the in and out totals, 4096 and 2048 bytes, each formatted with
        // formatSize.
        assertEquals(Pair(CoreAppUtil.formatSize(4096, false, res), CoreAppUtil.formatSize(2048, false, res)),
            activity.viewModel.traffic.value)
    }

    @Test
    fun setResourcesDevBothWays() {
        val activity = start()
        // Dev mode is off after the store is cleared, so false only toasts and the activity stays.
        activity.setResourcesDev(false)
        assertEquals(app.getString(R.string.message_already_set), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        val resources = File(activity.filesDir, "resources").apply { writeText("{}") }
        // Turning it on saves the flag, deletes the stored resources and restarts through
        // StartingActivity.
        activity.setResourcesDev(true)
        assertTrue(kv.decodeBool("isResourcesDev", false))
        assertFalse(resources.exists())
        assertTrue(activity.isFinishing)
        assertEquals(StartingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun fetchResourcesWritesWhatTheServerSends() {
        val body = """{"servers":[{"name":"Fetched","host":"fetched.test","ssh":{"ssh":22}}],"networks":[]}"""
        // Port 0 lets the system pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/res") { it.sendResponseHeaders(200, body.length.toLong()); it.responseBody.use { o -> o.write(body.toByteArray()) } }
            // Length -1 sends a 404 with no body, which drives the failure path.
            createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            kv.encode("resourcesUrl", "$base/res")
            val activity = start()
            activity.fetchResources()
            // Fetching runs off the main thread, so the test polls for its result.
            awaitResMsg(activity)
            assertEquals(body, File(activity.filesDir, "resources").readText())
            assertEquals(app.getString(R.string.message_resources_updated), activity.viewModel.resMsg.value!!.first)
            // the Home tab lists the fetched server at once
            val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
            // The Home fragment's server spinner lists the fetched host without a restart.
            assertEquals("fetched.test", (home.spServer.adapter as ServerSpinnerAdapter).hostPorts.single().first)

            activity.resourcesUrl = "$base/missing"
            activity.fetchResources()
            // The earlier message object is passed so the wait ends only when a new one is set.
            awaitResMsg(activity, activity.viewModel.resMsg.value)
            assertNotNull(activity.viewModel.resMsg.value!!.second)
            // A failed fetch reports an error in second and leaves the saved file untouched.
            assertEquals(body, File(activity.filesDir, "resources").readText())
        } finally {
            server.stop(0)
        }
    }

    private fun awaitResMsg(activity: HomeActivity, before: Any? = null) {
        val until = System.currentTimeMillis() + 10_000
        // Polls every 20 ms, idling the main looper so posted results land, until the value is a
        // different object or 10 seconds pass; on timeout it returns and the following assertions
        // fail.
        while (activity.viewModel.resMsg.value === before && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            idle()
        }
    }
}
