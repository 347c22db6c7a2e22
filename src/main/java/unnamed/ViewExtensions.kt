/*
 * Visibility helpers; hidden views use GONE, so they take no layout space.
 */
package unnamed

import android.view.View

object ViewExtensions {
    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    @JvmStatic
    fun showIf(view: View, show: Boolean) {
        view.visibility = if (show) View.VISIBLE else View.GONE
    }
}
