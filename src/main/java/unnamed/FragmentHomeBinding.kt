package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import com.bd.rstun.R
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

/** View binding of layout fragment_home. */
class FragmentHomeBinding(val root: View) {
    val adHome: AdView = root.requireViewById(R.id.ad_home)
    val spServer: AppCompatSpinner = root.requireViewById(R.id.sp_server)
    val ivServerType: AppCompatImageView = root.requireViewById(R.id.iv_server_type)
    val ivRefreshServerStat: AppCompatImageView = root.requireViewById(R.id.iv_refresh_server_stat)
    val spNetwork: AppCompatSpinner = root.requireViewById(R.id.sp_network)
    val swCustom: SwitchMaterial = root.requireViewById(R.id.sw_custom)
    val tilCustomPayload: TextInputLayout = root.requireViewById(R.id.til_custom_payload)
    val tilCustomSni: TextInputLayout = root.requireViewById(R.id.til_custom_sni)
    val tilCustomProxy: TextInputLayout = root.requireViewById(R.id.til_custom_proxy)
    val tilCustomDnsttDns: TextInputLayout = root.requireViewById(R.id.til_custom_dnstt_dns)
    val etCustomPayload: TextInputEditText = root.requireViewById(R.id.et_custom_payload)
    val etCustomSni: TextInputEditText = root.requireViewById(R.id.et_custom_sni)
    val etCustomProxy: TextInputEditText = root.requireViewById(R.id.et_custom_proxy)
    val etCustomDnsttDns: TextInputEditText = root.requireViewById(R.id.et_custom_dnstt_dns)
    val btnImport: MaterialButton = root.requireViewById(R.id.btn_import)
    val btnConnect: MaterialButton = root.requireViewById(R.id.btn_connect)
    val clTime: ConstraintLayout = root.requireViewById(R.id.cl_time)
    val tvTimeCredit: MaterialTextView = root.requireViewById(R.id.tv_time_credit)
    val btnAddTime: MaterialButton = root.requireViewById(R.id.btn_add_time)
    val pbLoadingAd: ProgressBar = root.requireViewById(R.id.pb_loading_ad)
    val tvCreatorMessage: MaterialTextView = root.requireViewById(R.id.tv_creator_message)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attachToParent))
    }
}
