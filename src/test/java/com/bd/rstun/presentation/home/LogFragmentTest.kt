/*
 * Robolectric tests for the log tab of HomeActivity: a VpnStatus log line appears in the list, a
 * long press copies it to the clipboard and the clear menu item empties the list. Log verbosity
 * and time format set on the adapter are written to the activity's preferences when it stops and
 * are read back by a new activity.
 */
package com.bd.rstun.presentation.home

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import com.bd.rstun.R
import com.welrovio.common.vpnstatus.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogFragmentTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun logFragment(activity: HomeActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<LogFragment>().single()

    @Test
    fun loggedLinesShowAndClearLogEmptiesTheList() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        val fragment = logFragment(activity)
        VpnStatus.logInfo("tunnel line one")
        // Idling lets the posted log update reach the adapter before the list is read.
        idle()
        val list = fragment.listView
        assertEquals(1, list.adapter.count)
        // Items may carry a prefix before the message, so only the end of the line is compared.
        assertTrue((list.adapter.getItem(0) as String).endsWith("tunnel line one"))

        // A long press on row 0 copies exactly that item's text to the clipboard.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(list.adapter.getItem(0), clipboard.primaryClip!!.getItemAt(0).text.toString())

        assertTrue(shadowOf(activity).clickMenuItem(R.id.logclear_log))
        idle()
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun verbosityAndTimeFormatAreSavedAndReadBack() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle()
        logFragment(controller.get()).logAdapter.apply { timeFormat = 2; logLevel = 2 }
        // Pausing and stopping is where both settings are saved, so they are checked before
        // destroy.
        controller.pause().stop()
        val prefs = controller.get().getPreferences(Context.MODE_PRIVATE)
        assertEquals(2, prefs.getInt("logtimeformat", -1))
        assertEquals(2, prefs.getInt("verbositylevel", -1))
        controller.destroy()

        // A fresh activity reads both values back into its log adapter.
        val next = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        assertEquals(2, logFragment(next).logAdapter.logLevel)
        assertEquals(2, logFragment(next).logAdapter.timeFormat)
    }
}
