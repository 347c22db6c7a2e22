/*
 * Resolves the launcher intent to HomeActivity, starts it under Robolectric, collects every
 * non-empty TextView text from the window and the drawer header, prints them and checks that the
 * version label and both menu labels appear.
 */
package com.bd.rstun

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.bd.rstun.presentation.home.HomeActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the program as the launcher does and prints what the screen shows (README: Start). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensHomeActivity() {
        val context = RuntimeEnvironment.getApplication()
        // When the rstun.config system property names a file, its content becomes the resources
        // file before start, so the screen shows that config.
        System.getProperty("rstun.config")?.let { File(context.filesDir, "resources").writeText(File(it).readText()) }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails if no activity or more than one answers the launcher intent.
        val info = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        assertEquals(HomeActivity::class.java.name, info.name)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launch.setClassName(context, info.name)).setup().get()
        // Runs pending main-looper work so views filled by posted tasks have their text.
        shadowOf(activity.mainLooper).idle()
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.text.isNotEmpty()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        // The drawer header is walked as well; text found in both walks is simply listed twice,
        // which containsAll allows.
        activity.viewBinding.navigationView.getHeaderView(0).let(::walk)
        texts.forEach { println("screen: $it") }
        assertTrue(texts.containsAll(listOf("2.6", activity.getString(R.string.menu_home), activity.getString(R.string.menu_logs))))
    }
}
