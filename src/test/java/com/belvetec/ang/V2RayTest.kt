/*
 * Drives V2RayServiceManager, AuthService and TimedReconService under Robolectric and watches the
 * integer codes they broadcast on ACTION_SERVICE. Code 4 is what a stop produces, and sending it
 * also stops the core, so tearDown sends it to leave the core down for the next test. Code 7 comes
 * from the timed reconnect. The SETTING store and DataHolder.bundle are shared between services
 * and tests, so setUp clears the store and tearDown clears the bundle. Broadcasts are posted to
 * the main looper and arrive only after idle().
 */
package com.belvetec.ang

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import com.belvetec.ang.service.AuthService
import com.belvetec.ang.service.TimedReconService
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.util.MessageUtil
import com.tencent.mmkv.MMKV
import com.welrovio.common.DataHolder
import com.welrovio.common.services.TimerService
import com.welrovio.common.services.tether.TetherService
import com.welrovio.common.vpnstatus.VpnStatus
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class V2RayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val codes = CopyOnWriteArrayList<Int>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Records each broadcast's key extra in arrival order, with -1 for a broadcast that
            // has none.
            codes.add(intent.getIntExtra("key", -1))
        }
    }

    /**
     * Runs everything queued on the main looper, which is when the broadcasts reach receiver.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        MMKV.mmkvWithID("SETTING").clearAll()
        // Registered as not exported, so only broadcasts from inside the app reach the list.
        app.registerReceiver(receiver, IntentFilter(V2RayServiceManager.ACTION_SERVICE), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        MessageUtil.sendMessage(app, V2RayServiceManager.ACTION_SERVICE, 4)
        idle()
        DataHolder.bundle = null
    }

    @Test
    fun authServiceWithoutExtrasSendsStopAndStops() {
        val service = Robolectric.buildService(AuthService::class.java, Intent()).create().startCommand(0, 1).get()
        idle()
        // With no extras, AuthService reports a single stop code and ends itself.
        assertEquals(listOf(4), codes)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun connectWithoutAuthReachesConnectedAndStartsHelpers() {
        // isAuth false skips the auth wait. enableTimer here and enableTether in SETTING decide
        // which helpers start.
        DataHolder.bundle = Bundle().apply {
            putString("v2rayConf", "{}")
            putBoolean("isAuth", false)
            putBoolean("enableTimer", true)
        }
        MMKV.mmkvWithID("SETTING").encode("enableTether", true)
        V2RayServiceManager.startV2Ray(app)
        assertTrue(V2RayServiceManager.v2rayPoint.isRunning)
        val start = shadowOf(app).nextStartedService
        // Starting the core queues AuthService, which the test then runs by hand from that intent.
        assertEquals(AuthService::class.java.name, start.component!!.className)

        val service = Robolectric.buildService(AuthService::class.java, start).create().startCommand(0, 1).get()
        idle()
        assertEquals("Connected", VpnStatus.getLastStatusMessage(app))
        // Drains the started-service queue, which shows the timer is started before the tether
        // service.
        val helpers = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertEquals(listOf(TimerService::class.java.name, TetherService::class.java.name), helpers)
        assertTrue(shadowOf(service).isStoppedBySelf)

        MessageUtil.sendMessage(app, V2RayServiceManager.ACTION_SERVICE, 4)
        idle()
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun authTimesOutWhenTheCoreDoesNotRun() {
        val extras = Bundle().apply { putBoolean("isAuth", true) }
        Robolectric.buildService(AuthService::class.java, Intent().putExtras(extras)).create().startCommand(0, 1)
        // Five seconds of looper time is not yet enough for the auth timeout. By eleven seconds it
        // has fired once, sent 4 and set the status to Disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(codes.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf(4), codes)
        assertEquals("Disconnected", VpnStatus.getLastStatusMessage(app))
    }

    @Test
    fun timedReconSendsRestartAfterAutoReconTime() {
        // a sticky restart delivers no intent; destroyed before any timer was set
        val restarted = Robolectric.buildService(TimedReconService::class.java, null).create()
        // A service started without an intent returns START_NOT_STICKY, so it asks not to be
        // restarted.
        assertEquals(android.app.Service.START_NOT_STICKY, (restarted.get() as android.app.Service).onStartCommand(null, 0, 1))
        restarted.destroy()
        MMKV.mmkvWithID("SETTING").encode("autoReconTime", 1)
        val controller = Robolectric.buildService(TimedReconService::class.java, Intent().putExtra("start", true))
            .create().startCommand(0, 1)
        // Real sleeps, not looper time, advance this timer. With autoReconTime 1, nothing has been
        // sent after 0.5 s and one code 7 has arrived after 1.5 s.
        Thread.sleep(500)
        idle()
        assertTrue(codes.isEmpty())
        Thread.sleep(1000)
        idle()
        assertEquals(listOf(7), codes)
        controller.destroy()
    }
}
