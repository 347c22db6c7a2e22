/*
 * Subclasses the AndroidX toolbar toggle, wiring the drawer and the toolbar with the drawer_open
 * and drawer_close descriptions, and adds members built on the same toolbar.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.bd.rstun.R

/**
 * AndroidX's toolbar drawer toggle, with the parts HomeActivity's own syncState reads, which AndroidX keeps
 * private: the toolbar delegate, the drawer, the open/close descriptions, the warned-for-home-as-up flag and
 * setPosition for the arrow.
 */
class ActionBarDrawerToggle(activity: Activity, val drawerLayout: DrawerLayout, toolbar: Toolbar) :
    androidx.appcompat.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
    /**
     * Works directly on the toolbar: the up indicator becomes its navigation icon, and a
     * description resource of 0 clears the content description.
     */
    val activityImpl: Delegate = object : Delegate {
        override fun setActionBarUpIndicator(upDrawable: Drawable?, contentDescRes: Int) {
            toolbar.navigationIcon = upDrawable
            setActionBarDescription(contentDescRes)
        }

        override fun setActionBarDescription(contentDescRes: Int) {
            if (contentDescRes == 0) toolbar.navigationContentDescription = null
            else toolbar.setNavigationContentDescription(contentDescRes)
        }

        override fun getThemeUpIndicator(): Drawable? = toolbar.navigationIcon
        override fun getActionBarThemedContext(): Context = toolbar.context
        override fun isNavigationVisible() = true
    }
    val openDrawerContentDescRes = R.string.drawer_open
    val closeDrawerContentDescRes = R.string.drawer_close
    var warnedForDisplayHomeAsUp = false

    /**
     * The mirroring flips only at the ends: at 1 (fully open) the arrow is mirrored and at 0 it is
     * not. Values in between keep the last mirror state while the progress follows the position.
     */
    fun setPosition(position: Float) {
        if (position == 1f) drawerArrowDrawable.setVerticalMirror(true) else if (position == 0f) drawerArrowDrawable.setVerticalMirror(false)
        drawerArrowDrawable.progress = position
    }
}
