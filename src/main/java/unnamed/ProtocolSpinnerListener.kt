package unnamed

import android.view.View
import android.widget.AdapterView
import com.bd.rstun.presentation.home.HomeFragment

/** Network spinner: keeps the chosen method and network name, and shows the custom fields that method needs. */
class ProtocolSpinnerListener(val fragment: HomeFragment, val names: List<String>, val methods: List<String>) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        fragment.customProtocol = methods.getOrElse(position) { "" }
        fragment.selectedServerName = names.getOrElse(position) { "" }
        showCustomFields(fragment)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    companion object {
        /** Row 0 of the custom list is the imported config, so only the other rows ask for typed values. */
        @JvmStatic
        fun showCustomFields(fragment: HomeFragment) = fragment.run {
            val typed = swCustom.isChecked && spNetwork.selectedItemPosition != 0
            ViewExtensions.showIf(tilCustomPayload, typed && customProtocol.contains("Payload"))
            ViewExtensions.showIf(tilCustomSni, typed && customProtocol.contains("SSL"))
            ViewExtensions.showIf(tilCustomProxy, typed && customProtocol.contains("Proxy"))
            ViewExtensions.showIf(tilCustomDnsttDns, typed && customProtocol == "DNSTT")
        }
    }
}
