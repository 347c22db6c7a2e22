package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.bd.rstun.R

/**
 * AndroidX's toolbar drawer toggle, with the parts HomeActivity's own syncState reads: a the toolbar
 * delegate, b the drawer, c the arrow, d the indicator flag, e/f the open/close descriptions,
 * e(position) the arrow position, g the warned-for-home-as-up flag.
 */
class ActionBarDrawerToggle(activity: Activity, val b: DrawerLayout, toolbar: Toolbar) :
    androidx.appcompat.app.ActionBarDrawerToggle(activity, b, toolbar, R.string.drawer_open, R.string.drawer_close) {
    val a: Delegate = object : Delegate {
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
    val c: DrawerArrowDrawable get() = drawerArrowDrawable
    var d: Boolean
        get() = isDrawerIndicatorEnabled
        set(value) { isDrawerIndicatorEnabled = value }
    val e = R.string.drawer_open
    val f = R.string.drawer_close
    var g = false

    fun e(position: Float) {
        if (position == 1f) c.setVerticalMirror(true) else if (position == 0f) c.setVerticalMirror(false)
        c.progress = position
    }
}
