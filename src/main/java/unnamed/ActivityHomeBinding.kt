/*
 * Binds the home layout by looking up the navigation view, the included content, and its toolbar,
 * tab layout and view pager once, at construction.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.bd.rstun.R
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout

/** View binding of layout activity_home (its include is content_home). */
class ActivityHomeBinding(val root: DrawerLayout) {
    val drawerLayout: DrawerLayout = root
    /**
     * Every lookup uses !!, so a missing id throws at construction rather than later.
     */
    val navigationView: NavigationView = root.findViewById(R.id.navigation_view)!!
    val include = Include(root.findViewById<View>(R.id.include)!!)

    class Include(val root: View) {
        val incToolbar = IncToolbar(root.findViewById<Toolbar>(R.id.toolbar)!!)
        val incTabLayout = IncTabLayout(root.findViewById<TabLayout>(R.id.tab_layout)!!, root.findViewById<ViewPager2>(R.id.view_pager)!!)
    }

    class IncToolbar(val toolbar: Toolbar)

    class IncTabLayout(val tabLayout: TabLayout, val viewPager: ViewPager2)

    companion object {
        /**
         * Inflates without a parent. The layout's root must be a DrawerLayout, or the cast fails.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityHomeBinding(inflater.inflate(R.layout.activity_home, null, false) as DrawerLayout)
    }
}
