package unnamed

import android.view.View
import com.bd.rstun.presentation.home.HomeFragment
import com.welrovio.common.domain.ServerType

/** HomeFragment clicks: 0 server type icon, 1 refresh server stat, 2 import servers. */
class ClickListener(val fragment: HomeFragment, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> fragment.run {
                // Each click moves to the next known type; the spinners are refilled for it.
                val types = ServerType.values().filter { it != ServerType.Unknown }
                chosenServerType = types[(types.indexOf(chosenServerType) + 1) % types.size]
                kvPreferences.encode("serverType", chosenServerType.name)
                ivServerType.setImageResource(typeIcon(fragment, chosenServerType))
                populateServers()
                populateNetworks(swCustom.isChecked)
                restoreSpinnerSelections()
            }
            1 -> (fragment.spServer.adapter as? ServerSpinnerAdapter)?.refreshStats()
            2 -> fragment.requestFilePicker()
        }
    }

    companion object {
        @JvmStatic
        fun typeIcon(fragment: HomeFragment, type: ServerType): Int = fragment.resources.getIdentifier(
            "img_type_" + type.name.lowercase(), "drawable", fragment.requireContext().packageName)
    }
}
