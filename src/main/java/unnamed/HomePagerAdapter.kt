/*
 * Serves ViewPager2 one fragment per entry in pages, built from its class. TabConfigurator labels
 * each tab with the title at the same position.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/** The tabs of HomeActivity, one fragment per page. */
class HomePagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    val pages = ArrayList<PageItem>()

    override fun getItemCount() = pages.size

    /**
     * Each call builds a new instance through the class's no-argument constructor, so every listed
     * fragment class must declare one.
     */
    override fun createFragment(position: Int): Fragment = pages[position].fragmentClass.getDeclaredConstructor().newInstance()
}

data class PageItem(val fragmentClass: Class<out Fragment>)

/** Gives tab [position] the title titles[position]. */
class TabConfigurator(val index: Int, val titles: Array<String>) : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = titles[position]
    }
}
