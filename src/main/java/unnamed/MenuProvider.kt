/*
 * Backports a menu-provider contract onto the fragment options menu. addMenuProvider adds a
 * headless fragment that holds the provider and forwards each options-menu callback to it. A
 * lifecycle observer on the given owner removes that fragment at ON_DESTROY.
 */
package unnamed

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** AndroidX's MenuProvider (core 1.7, which does not link here). */
interface MenuProvider {
    fun onCreateMenu(menu: Menu, menuInflater: MenuInflater)
    fun onPrepareMenu(menu: Menu)
    fun onMenuClosed(menu: Menu)
    fun onMenuItemSelected(menuItem: MenuItem): Boolean
}

/** activity 1.4's addMenuProvider: a menu-only fragment carries [provider] until [owner] is destroyed. */
fun ComponentActivity.addMenuProvider(provider: MenuProvider, owner: LifecycleOwner) {
    // The receiver must actually be a FragmentActivity; any other ComponentActivity makes this
    // cast throw ClassCastException.
    val fm = (this as FragmentActivity).supportFragmentManager
    val host = MenuProviderFragment(provider)
    // commitAllowingStateLoss lets the add go through even after the activity has saved its state,
    // at the cost of the transaction being lost if that state is restored.
    fm.beginTransaction().add(host, null).commitAllowingStateLoss()
    owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) fm.beginTransaction().remove(host).commitAllowingStateLoss()
    })
}

/**
 * Because the only parameter has a default, a no-argument constructor exists for recreation by the
 * fragment manager; such a fragment forwards nothing.
 */
class MenuProviderFragment(val provider: MenuProvider? = null) : Fragment() {
    init {
        // Without this flag the fragment manager would not call the options-menu callbacks below.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) { provider?.onCreateMenu(menu, inflater) }
    override fun onPrepareOptionsMenu(menu: Menu) { provider?.onPrepareMenu(menu) }
    override fun onOptionsMenuClosed(menu: Menu) { provider?.onMenuClosed(menu) }
    /**
     * With no provider this returns false, so the selection goes on to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem) = provider?.onMenuItemSelected(item) ?: false
}
