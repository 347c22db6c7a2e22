package unnamed

import android.view.View
import android.widget.AdapterView
import com.bd.rstun.presentation.home.HomeFragment

/** Server spinner: keeps the chosen server's name for the connection bundle and its messages. */
class ServerSelectionListener(val fragment: HomeFragment, val names: List<String>, val infos: List<String>) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        fragment.serverName = names.getOrElse(position) { "" }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
