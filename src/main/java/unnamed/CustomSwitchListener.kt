package unnamed

import android.widget.CompoundButton
import com.bd.rstun.presentation.home.HomeFragment

/** The custom switch swaps the network list between the normal and the custom networks. */
class CustomSwitchListener(val kind: Int, val fragment: HomeFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fragment.populateNetworks(isChecked)
        fragment.restoreSpinnerSelections()
        ProtocolSpinnerListener.showCustomFields(fragment)
    }
}
