/*
 * Drives the home screen of a multi-protocol tunnel client. It builds server and network spinners
 * from ConfigUtil data filtered by the chosen ServerType, checks the custom or imported settings,
 * and starts or stops the OpenVPN, SSH, Hysteria or V2Ray backend. Setup runs in onCreateView: it
 * loads the lists, picks the type, fills the spinners, restores saved positions and seeds the time
 * credit. onResume reloads lists flagged as updated, binds the OpenVPN service and throttles
 * banner ads. Spinner positions map back to full-list indexes through serverIndexMap and
 * networkIndexMap, which are rebuilt on every populate call, and the built bundle is handed over
 * through DataHolder before a backend starts.
 */
package com.bd.rstun.presentation.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bd.rstun.R
import com.bd.rstun.util.AppUtil
import com.bd.rstun.util.ConfigUtil
import com.bd.rstun.util.FileUtil
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.welrovio.common.DataHolder
import com.welrovio.common.domain.Network
import com.welrovio.common.domain.Server
import com.welrovio.common.domain.ServerType
import com.welrovio.common.services.TimerService
import com.welrovio.common.vpnstatus.VpnStatus
import com.welrovio.hysteria.core.HysteriaHelper
import com.welrovio.hysteria.core.HysteriaService
import com.welrovio.openssh.OpenSSHService
import com.welrovio.openssh.tunnel.TunnelUtils
import com.tencent.mmkv.MMKV
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.util.MessageUtil

import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import unnamed.AdCountDownTimer
import unnamed.CreditCountDownTimer
import unnamed.ServiceConfigurator
import unnamed.ConfigValue
import unnamed.VpnServiceConnection
import unnamed.EditTextUtils
import unnamed.LiveDataObserver
import unnamed.NetworkSpinnerAdapter
import unnamed.IVpnService
import unnamed.HomeResultCallback
import unnamed.ClickListener
import unnamed.FragmentHomeBinding
import unnamed.ConnectionStateObserver
import unnamed.CustomSwitchListener
import unnamed.ServiceStarter
import unnamed.LambdaCallback
import unnamed.ConfigFactory
import unnamed.ViewExtensions
import unnamed.RewardedAdLoader
import unnamed.PermissionChecker
import unnamed.DialogCallback
import unnamed.ProtocolSpinnerListener
import unnamed.ServerSpinnerAdapter
import unnamed.ResultUtils
import unnamed.AlertDialogHelper
import unnamed.ServerSelectionListener
import unnamed.UiStateObserver
import unnamed.AdLoadCallback

class HomeFragment : Fragment() {

    /**
     * Set in onCreateView; every view field below is read from it, so none of them may be touched
     * before onCreateView has run.
     */
    lateinit var viewBinding: FragmentHomeBinding

    /**
     * Null until assigned; stopVpnConnection calls it through a safe call, so an OpenVPN stop with
     * no service only marks the profile disconnected.
     */
    var vpnService: IVpnService? = null

    /**
     * Scoped to the host activity, so the LiveData observed in onViewCreated is shared with the
     * activity and with any other fragment that uses the same model.
     */
    val viewModel: HomeActivityViewModel by activityViewModels()

    lateinit var spServer: AppCompatSpinner
    /**
     * Pairs of (spinner position, index in servers) for the rows that passed the type filter;
     * onConnectClicked casts both sides to Number to map a selection back to the full list.
     */
    val serverIndexMap = ArrayList<Pair<Any, Any>>()
    /**
     * Raised by populateServers and cleared by restoreSpinnerSelections, so a saved position is
     * applied once per rebuild.
     */
    var pendingServerSelection = false
    var servers: List<Server>? = null
    /**
     * Number of rows that matched the type filter, or 0 for the placeholder row;
     * restoreSpinnerSelections uses it to bound the saved position.
     */
    var serverCount: Int = 0

    lateinit var ivServerType: AppCompatImageView
    /**
     * Read by both filters, by isServiceRunning and by stopVpnConnection; being lateinit, it must
     * be assigned before any of them run.
     */
    lateinit var chosenServerType: ServerType

    lateinit var spNetwork: AppCompatSpinner
    /**
     * Same layout as serverIndexMap, but the second value indexes networks or customNetworks,
     * whichever populateNetworks was last called with.
     */
    val networkIndexMap = ArrayList<Pair<Any, Any>>()
    var pendingNetworkSelection = false
    var networks: List<Network>? = null
    var networkCount: Int = 0

    /**
     * Used instead of networks whenever the custom switch is on.
     */
    var customNetworks: List<Network>? = null

    lateinit var btnAddTime: MaterialButton
    lateinit var swCustom: SwitchMaterial

    lateinit var tilCustomPayload: TextInputLayout
    lateinit var tilCustomSni: TextInputLayout
    lateinit var tilCustomProxy: TextInputLayout
    lateinit var tilCustomDnsttDns: TextInputLayout

    var adView: AdView? = null
    var interstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedAd? = null

    lateinit var tvTimeCredit: MaterialTextView
    lateinit var pbLoadingAd: ProgressBar
    /**
     * Created only in setUserTime, while a backend is running and timerEnabled is true; it is
     * cancelled there and in stopVpnConnection.
     */
    var creditTimer: CreditCountDownTimer? = null

    val configUtilLazy = lazy(ConfigFactory.INSTANCE)
    val configUtil: ConfigUtil? by configUtilLazy
    val kvStoreLazy = lazy { MMKV.defaultMMKV() }
    /**
     * Default MMKV instance, created on first access; it holds the saved selections, import
     * fields, credit and ad timestamps read throughout this class.
     */
    val kvPreferences: MMKV by kvStoreLazy
    val configValueLazy = lazy(LambdaCallback(this, 4))
    val configValue: ConfigValue by configValueLazy

    /**
     * Bound in onResume and unbound in onStop.
     */
    val vpnServiceConnection = VpnServiceConnection(2, this)

    var initialized = false
    var rewardedLoading = false
    var firstLoad = true

    /**
     * Cleared at the start of onCreateView; while false, the time panel is hidden and setUserTime
     * only stores the credit.
     */
    var timerEnabled = true
    var connectionActive = false

    var lastTimerValue: Long = 0

    /**
     * Matched by substring ("Payload", "SSL", "Proxy") and by equality ("DNSTT") in
     * onConnectClicked to decide which custom fields are required.
     */
    var customProtocol = ""

    var serverName = ""
    var emptyText = ""
    /**
     * Compared with error_name_identifier in onConnectClicked, the name the placeholder row
     * carries.
     */
    var selectedServerName = ""

    // Activity result launchers
    val vpnResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeResultCallback(this, 0))

    /**
     * Launchers are created as field initializers because AndroidX requires them to be registered
     * before the fragment reaches the created state.
     */
    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeResultCallback(this, 1))

    /**
     * On grant, requestFilePicker runs again and now passes its permission check; a denial does
     * nothing.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) requestFilePicker()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        viewBinding = FragmentHomeBinding.inflate(inflater, container, false)
        // Set before showIf below, so the time panel starts hidden.
        timerEnabled = false

        adView = viewBinding.adHome
        ViewExtensions.hide(viewBinding.adHome)

        spServer = viewBinding.spServer
        ivServerType = viewBinding.ivServerType
        spNetwork = viewBinding.spNetwork

        btnAddTime = viewBinding.btnAddTime
        tvTimeCredit = viewBinding.tvTimeCredit
        swCustom = viewBinding.swCustom
        // Restored before populateNetworks, which picks the custom or the normal list from this
        // state.
        swCustom.isChecked = kvPreferences.decodeBool("useCustom", false)

        ViewExtensions.hide(viewBinding.tvCreatorMessage)
        pbLoadingAd = viewBinding.pbLoadingAd

        ViewExtensions.showIf(viewBinding.clTime, timerEnabled)

        tilCustomPayload = viewBinding.tilCustomPayload
        tilCustomSni = viewBinding.tilCustomSni
        tilCustomProxy = viewBinding.tilCustomProxy
        tilCustomDnsttDns = viewBinding.tilCustomDnsttDns

        // Click listeners
        ivServerType.setOnClickListener(ClickListener(this, 0))

        viewBinding.ivRefreshServerStat.setOnClickListener(ClickListener(this, 1))

        viewBinding.btnImport.setOnClickListener(ClickListener(this, 2))

        swCustom.setOnCheckedChangeListener(CustomSwitchListener(2, this))

        btnAddTime.setOnClickListener { loadRewardedAd() }

        // Get servers & networks
        configUtil?.apply {
            // Without resources, servers and networks stay null, and both populate methods fall
            // back to a single placeholder row.
            if (!hasResources()) {
                ServiceConfigurator.showToast(requireContext(), getString(R.string.message_missing_resources), 1, 4, false, 8)
            } else {
                this@HomeFragment.servers = getServers()
                this@HomeFragment.networks = getNetworks()
                customNetworks = getCustomNetworks()
            }
        }

        // The stored name is matched against the enum names. A missing key gives SSH, and an
        // unmatched name gives Unknown, which matches no server or network.
        chosenServerType = ServerType.values().find { it.name == kvPreferences.decodeString("serverType", ServerType.SSH.name) } ?: ServerType.Unknown
        ivServerType.setImageResource(ClickListener.typeIcon(this, chosenServerType))

        // Runs after chosenServerType is set because both populate methods filter by it;
        // restoreSpinnerSelections must come last, since it consumes the pending flags and counts
        // they set.
        populateServers()
        populateNetworks(swCustom.isChecked)
        restoreSpinnerSelections()

        // Time credit logic
        var userTime = getUserTime()
        // A stored credit of 0 becomes 10 * 60 * 1000 = 600000 ms, ten minutes. setUserTime reads
        // chosenServerType through isServiceRunning, so this step must stay after that field is
        // assigned.
        if (userTime == 0L) {
            val defaultTime = (10 * 60 * 1000).toLong()
            setUserTime(defaultTime)
            userTime = defaultTime
        }
        tvTimeCredit.text = ResultUtils.formatDuration(userTime)

        // timerAdHome is kept in seconds. With a stored value 90 s ahead of now, the countdown
        // gets 90 * 1000 = 90000 ms; a value not later than now starts no timer.
        val now = System.currentTimeMillis() / 1000
        val adValidityDate = kvPreferences.decodeLong("timerAdHome", 1559343601L)
        if (adValidityDate > now) {
            AdCountDownTimer((adValidityDate - now) * 1000L, this).start()
        }

        initialized = true

        // Direct connect or disconnect if requested
        val intentAction = requireActivity().intent.action
        // Lets the launching intent connect or disconnect without a tap. The 1000 ms delay runs on
        // the main looper, activity?.let skips the action if the fragment has detached, and each
        // action runs only when the running state calls for it.
        if (intentAction != null && (intentAction == "home.vpn_connect" || intentAction == "home.vpn_disconnect")) {
            Handler(Looper.getMainLooper()).postDelayed({
                activity?.let {
                    if (intentAction == "home.vpn_connect") {
                        if (!isServiceRunning()) onConnectClicked()
                    } else {
                        if (isServiceRunning()) stopVpnConnection()
                    }
                }
            }, 1000)
        }

        return viewBinding.root
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Paired with the bind in onResume, so each visible period holds one binding.
        requireContext().unbindService(vpnServiceConnection)
    }

    override fun onResume() {
        super.onResume()

        // The AppUtil flags are shared static state. Servers are replaced only when getServers
        // returns non-null, while networks take whatever getNetworks returns, null included; each
        // flag is cleared after its reload.
        if (AppUtil.serversUpdated) {
            configUtil?.getServers()?.let { servers = it; populateServers(); AppUtil.serversUpdated = false }
        }
        if (AppUtil.networksUpdated) {
            networks = configUtil?.getNetworks()
            populateNetworks(swCustom.isChecked)
            AppUtil.networksUpdated = false
        }

        // Binds with BIND_AUTO_CREATE on every resume, using the START_SERVICE action on the
        // OpenVPN service.
        Intent(requireContext(), OpenVPNService::class.java).also { intent ->
            intent.action = "de.blinkt.openvpn.START_SERVICE"
            requireContext().bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE)
        }

        // Banner reloads are limited to once per 60000 ms and skipped while a load is running. The
        // timestamp is written before loadAd, so a failed load also waits the full minute.
        if (System.currentTimeMillis() > kvPreferences.decodeLong("bannerHomeLastLoadedMilli", 0L) + 60000L) {
            adView?.apply {
                if (!isLoading) {
                    kvPreferences.encode("bannerHomeLastLoadedMilli", System.currentTimeMillis())
                    loadAd(AdRequest.Builder().build())
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The back callback and all observers are tied to viewLifecycleOwner, so they are removed
        // when the view is destroyed, not the fragment.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, ConnectionStateObserver(this))

        // Each LiveData is paired with a UiStateObserver built with a distinct second argument, 0
        // through 6.
        viewModel.loading.observe(viewLifecycleOwner, LiveDataObserver(1, UiStateObserver(this, 0)))
        viewModel.status.observe(viewLifecycleOwner, LiveDataObserver(1, UiStateObserver(this, 1)))
        viewModel.server.observe(viewLifecycleOwner, LiveDataObserver(1, UiStateObserver(this, 2)))
        viewModel.network.observe(viewLifecycleOwner, LiveDataObserver(1, UiStateObserver(this, 3)))
        viewModel.message.observe(viewLifecycleOwner, LiveDataObserver(1, UiStateObserver(this, 4)))
        viewModel.customInfo.observe(viewLifecycleOwner, LiveDataObserver(1, UiStateObserver(this, 5)))
        viewModel.refreshEvent.observe(viewLifecycleOwner, LiveDataObserver(1, UiStateObserver(this, 6)))
    }

    fun requestFilePicker() {
        // Up to API 32 (S_V2), reading storage needs READ_EXTERNAL_STORAGE. If it is missing, the
        // request is launched and this call ends, to be entered again from permissionLauncher.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (!PermissionChecker.isGranted(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                return
            }
        }
        val uri = Uri.parse(Environment.DIRECTORY_DOWNLOADS)
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            setDataAndType(uri, "*/*")
        }
        fileChooserLauncher.launch(intent)
    }

    fun onConnectClicked() {
        // Controls stay disabled only on the path that builds a bundle; every early return and
        // every failed build below re-enables them.
        setControlsEnabled(false)

        // A name equal to error_name_identifier means only the placeholder row was loaded, so a
        // missing-resources event is raised instead of connecting.
        // So does a spinner with no row selected, such as a server type with no servers.
        if (serverName != getString(R.string.error_name_identifier) && selectedServerName != getString(R.string.error_name_identifier) &&
            spServer.selectedItemPosition >= 0 && spNetwork.selectedItemPosition >= 0) {
            if (swCustom.isChecked) {
                // With the switch on, position 0 of the custom list is the imported configuration,
                // so it is checked from stored values rather than from the text fields.
                if (spNetwork.selectedItemPosition == 0) {
                    val payload = kvPreferences.decodeString("payload", "")
                    val sni = kvPreferences.decodeString("sni", "")
                    val proxy = kvPreferences.decodeString("proxy", "")
                    val dnsttDns = kvPreferences.decodeString("dnsttDns", "")

                    // All four imported values empty means nothing has been imported.
                    if (payload.isNullOrEmpty() && sni.isNullOrEmpty() && proxy.isNullOrEmpty() && dnsttDns.isNullOrEmpty()) {
                        ServiceConfigurator.showToast(requireContext(), getString(R.string.message_no_imported_config_present), 0, 3, false, 10)
                        setControlsEnabled(true)
                        return
                    }

                    val now = System.currentTimeMillis()
                    // An importValidity of 0 means no expiry; otherwise it is compared with the
                    // current time in milliseconds.
                    val importValidity = kvPreferences.f(0L, "importValidity")
                    if (importValidity != 0L && now > importValidity) {
                        ServiceConfigurator.showToast(requireContext(), getString(R.string.message_config_is_expired), 0, 4, false, 10)
                        setControlsEnabled(true)
                        return
                    }

                    val importDns1 = kvPreferences.decodeString("importDns1")
                    // The imported DNS is used only when importDns1 is non-empty.
                    kvPreferences.encode("useImportDns", !importDns1.isNullOrEmpty())
                } else {
                    // Validate the custom fields the chosen network method needs
                    val errorField: View?
                    val usesPayload = customProtocol.contains("Payload")
                    val customPayload = EditTextUtils.textOf(viewBinding.etCustomPayload)
                    // Fields are checked in the order payload, SNI, proxy, DNSTT DNS, and only the
                    // first failure is reported. For example, with customProtocol "SSL Payload"
                    // and both fields empty, only the payload error shows.
                    if (usesPayload && customPayload.isEmpty()) {
                        viewBinding.etCustomPayload.error = getString(R.string.message_field_required, tilCustomPayload.hint)
                        errorField = viewBinding.etCustomPayload
                    } else {
                        val usesSni = customProtocol.contains("SSL")
                        val customSni = EditTextUtils.textOf(viewBinding.etCustomSni)
                        if (usesSni && customSni.isEmpty()) {
                            viewBinding.etCustomSni.error = getString(R.string.message_field_required, tilCustomSni.hint)
                            errorField = viewBinding.etCustomSni
                        } else {
                            val usesProxy = customProtocol.contains("Proxy")
                            val customProxy = EditTextUtils.textOf(viewBinding.etCustomProxy)
                            // An empty proxy gets the required-field message; a non-empty one that
                            // fails isValidHostPort gets the invalid-proxy message.
                            if (usesProxy && customProxy.isEmpty()) {
                                viewBinding.etCustomProxy.error = getString(R.string.message_field_required, tilCustomProxy.hint)
                                errorField = viewBinding.etCustomProxy
                            } else if (usesProxy && !isValidHostPort(customProxy)) {
                                viewBinding.etCustomProxy.error = getString(R.string.message_invalid_proxy)
                                errorField = viewBinding.etCustomProxy
                            } else {
                                val usesDnstt = customProtocol == "DNSTT"
                                val customDnsttDns = EditTextUtils.textOf(viewBinding.etCustomDnsttDns)
                                if (usesDnstt && customDnsttDns.isEmpty()) {
                                    viewBinding.etCustomDnsttDns.error = getString(R.string.message_field_required, tilCustomDnsttDns.hint)
                                    errorField = viewBinding.etCustomDnsttDns
                                } else if (usesDnstt && !ServiceConfigurator.isValidDns(customDnsttDns)) {
                                    viewBinding.etCustomDnsttDns.error = getString(R.string.message_invalid_dns)
                                    errorField = viewBinding.etCustomDnsttDns
                                } else {
                                    // Only the fields the chosen method uses are stored, and only
                                    // after every check has passed, so a failed check leaves
                                    // earlier saved values untouched.
                                    if (usesPayload) kvPreferences.encode("customPayload", customPayload)
                                    if (usesSni) kvPreferences.encode("customSNI", customSni)
                                    if (usesProxy) kvPreferences.encode("customProxy", customProxy)
                                    if (usesDnstt) kvPreferences.encode("customDnsttDns", customDnsttDns)
                                    errorField = null
                                }
                            }
                        }
                    }
                    // Focus moves to the failing field and controls are re-enabled so the user can
                    // correct it.
                    if (errorField != null) {
                        errorField.requestFocus()
                        setControlsEnabled(true)
                        return
                    }
                }
            } else {
                // Without the custom switch, imported DNS is never used.
                kvPreferences.encode("useImportDns", false)
            }

            // The service logs the import's validity when the imported row connects.
            kvPreferences.encode("useImport", swCustom.isChecked && spNetwork.selectedItemPosition == 0)

            // Maps the spinner position to the full-list index. For example, with servers 0 and 2
            // matching, position 1 maps to 2; if no pair is found, the position itself is used.
            val serverItemId = spServer.selectedItemPosition.let { itemId ->
                (serverIndexMap.find { (it.first as Number).toInt() == itemId }?.second as Number?)?.toInt() ?: itemId
            }
            val networkItemId = spNetwork.selectedItemPosition.let { itemId ->
                (networkIndexMap.find { (it.first as Number).toInt() == itemId }?.second as Number?)?.toInt() ?: itemId
            }

            configUtil?.apply {
                // A null result, like a null configUtil, ends in setControlsEnabled(true) through
                // the elvis operators below.
                val config = createConnectionBundle(requireContext(), serverItemId, networkItemId, customProtocol, swCustom.isChecked, kvPreferences, configValue, serverName, chosenServerType)
                config?.also { bundle ->
                    kvPreferences.encode("chosenServer", spServer.selectedItemPosition)
                    kvPreferences.encode("chosenNetwork", spNetwork.selectedItemPosition)
                    kvPreferences.encode("useCustom", swCustom.isChecked)

                    // Give back the default credit when almost nothing is left
                    if (getUserTime() < 30 * 1000) setUserTime(10 * 60 * 1000.toLong())

                    // Set before any activity or service is started in the when below.
                    DataHolder.bundle = bundle

                    when (chosenServerType) {
                        ServerType.OpenVPN -> {
                            Intent(requireContext(), LaunchVPN::class.java).apply {
                                // Starts LaunchVPN for the UUID of ProfileManager's temporary
                                // profile.
                                putExtra("de.blinkt.openvpn.shortcutProfileUUID", ProfileManager.tmpprofile?.mUuid.toString())
                                putExtra("de.blinkt.openvpn.start_reason", "new connection")
                                action = Intent.ACTION_MAIN
                                startActivity(this)
                            }
                        }
                        ServerType.SSH -> requireActivity().also {
                            VpnStatus.currentServerType = ServerType.SSH
                            // The tunnel list is cleared before a new SSH service starts.
                            TunnelUtils.tunnels.clear()
                            Intent(it, OpenSSHService::class.java).also { intent ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceStarter.startForegroundService(it, intent)
                                else it.startService(intent)
                            }
                        }
                        ServerType.Hysteria -> requireActivity().also {
                            VpnStatus.currentServerType = ServerType.Hysteria
                            Intent(it, HysteriaService::class.java).also { intent ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceStarter.startForegroundService(it, intent)
                                else it.startService(intent)
                            }
                        }
                        ServerType.V2Ray -> V2RayServiceManager.startV2Ray(requireContext())
                        else -> {}
                    }
                } ?: setControlsEnabled(true)
            } ?: setControlsEnabled(true)
            return
        }
        // Reached for a placeholder name or a missing selection: the activity model is signalled
        // instead of connecting, and controls come back.
        viewModel.missingResourceEvent.value = Pair(true, false)
        setControlsEnabled(true)
    }

    fun stopVpnConnection() {
        // Each type stops through its own channel: OpenVPN through the profile manager and the
        // bound service, SSH by a local broadcast, Hysteria through HysteriaHelper and V2Ray by a
        // message to its service action.
        when (chosenServerType) {
            ServerType.OpenVPN -> {
                ProfileManager.setConntectedVpnProfileDisconnected(requireContext())
                try { vpnService?.stopVpn(false) }
                catch (e: RemoteException) { VpnStatus.logException(e) }
            }
            ServerType.SSH -> Intent("::stopTunnelService").also { LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(it) }
            ServerType.Hysteria -> HysteriaHelper.stop(requireActivity())
            ServerType.V2Ray -> MessageUtil.sendMessage(requireContext(), "com.belvetec.ang.action.service", 4)
            else -> {}
        }
        // The credit countdown stops together with the connection, whatever the type.
        creditTimer?.cancel()
        connectionActive = false
    }

    /**
     * Only the selection and custom input views are toggled; btnAddTime and btnImport keep their
     * state.
     */
    fun setControlsEnabled(enabled: Boolean) {
        spServer.isEnabled = enabled
        ivServerType.isEnabled = enabled
        spNetwork.isEnabled = enabled
        swCustom.isEnabled = enabled
        tilCustomPayload.isEnabled = enabled
        tilCustomSni.isEnabled = enabled
        tilCustomProxy.isEnabled = enabled
        tilCustomDnsttDns.isEnabled = enabled
    }

    fun getUserTime(): Long = kvPreferences.f(0L, "userTime")

    /**
     * The isAdded check guards requireContext, which throws once the fragment is detached.
     */
    fun loadInterstitialAd() {
        if(isAdded) InterstitialAd.load(requireContext(), getString(R.string.ad_admob_interstitial_id),
            AdRequest.Builder().build(), AdLoadCallback(2, this)
        )
    }

    fun loadRewardedAd() {
        if(isAdded) {
            // The flag is set before the request; RewardedAdLoader receives this fragment for the
            // result.
            rewardedLoading = true
            RewardedAd.load(requireContext(), getString(R.string.ad_admob_rewarded_id), AdRequest.Builder().build(), RewardedAdLoader(this))
        }
    }

    fun setAdLoading(loading: Boolean) {
        // INVISIBLE rather than GONE keeps the layout space, so the button and the progress bar
        // swap without shifting the layout.
        btnAddTime.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        pbLoadingAd.visibility = if (loading) View.VISIBLE else View.INVISIBLE
    }

    fun isServiceRunning(): Boolean {
        // OpenVPN, SSH and Hysteria read the shared VpnStatus flag, V2Ray asks its own core, and
        // Unknown is never running.
        return when (chosenServerType) {
            ServerType.OpenVPN -> VpnStatus.isVpnActive()
            ServerType.SSH, ServerType.Hysteria -> VpnStatus.isVpnActive()
            ServerType.V2Ray -> V2RayServiceManager.v2rayPoint.isRunning
            else -> false
        }
    }

    fun populateNetworks(custom: Boolean) {
        // Builds parallel lists: names, icons and infos feed the adapter, while values (each
        // network's method) and names go to ProtocolSpinnerListener.
        val localNetworks = if(custom) customNetworks else networks
        val values = ArrayList<String>()
        val flags = ArrayList<Int>()
        val names = ArrayList<String>()
        val infos = ArrayList<String>()

        networkIndexMap.clear()

        if (localNetworks != null) {
            var newIndex = DEFAULT_INDEX
            localNetworks.forEachIndexed { index, network ->
                val protocols = network.proto.toString()
                // Matching is a substring test on the proto text. If a type's ordinal were 1, a
                // proto of "13" would match it, just as "1" would.
                val isProtocolMatch = when (chosenServerType) {
                    ServerType.OpenVPN -> protocols.contains(ServerType.OpenVPN.ordinal.toString())
                    ServerType.SSH -> protocols.contains(ServerType.SSH.ordinal.toString())
                    ServerType.Hysteria -> protocols.contains(ServerType.Hysteria.ordinal.toString())
                    ServerType.V2Ray -> protocols.contains(ServerType.V2Ray.ordinal.toString())
                    ServerType.Unknown -> false
                }
                if (isProtocolMatch) {
                    values.add(network.method)
                    // The icon is looked up by the name img_<icon>, with "rocket" when icon is
                    // null; getIdentifier returns 0 when no such drawable exists.
                    flags.add(resources.getIdentifier("img_${network.icon ?: "rocket"}", "drawable", requireContext().packageName))
                    names.add(network.name)
                    infos.add(network.info)

                    // Matching rows get consecutive positions from 0 while index keeps the
                    // original place. For example, with rows 0 and 2 matching, the map is
                    // (0,0),(1,2) and networkCount ends at 2.
                    networkIndexMap.add(Pair(newIndex, index))
                    newIndex++
                }
            }
            networkCount = newIndex
        } else {
            // The placeholder row is named error_name_identifier, which onConnectClicked refuses
            // to connect with; the count stays 0.
            values.add("")
            flags.add(resources.getIdentifier("img_warning", "drawable", requireContext().packageName))
            names.add(getString(R.string.error_name_identifier))
            infos.add("-")
            networkCount = DEFAULT_INDEX
        }

        spNetwork.adapter = NetworkSpinnerAdapter(requireContext(), flags.toIntArray(), names.toTypedArray(), infos.toTypedArray())
        spNetwork.onItemSelectedListener = ProtocolSpinnerListener(this, names, values)
        // Marks the new adapter for restoreSpinnerSelections.
        pendingNetworkSelection = true
    }

    fun populateServers() {
        val hostPorts = ArrayList<Pair<Any, Any>>()
        val locationNames = ArrayList<String>()
        val flagResources = ArrayList<Int>()
        val infos = ArrayList<String>()

        serverIndexMap.clear()
        servers?.let {
            // The type switch and refresh icons show only when a server list exists; the
            // placeholder branch hides them.
            viewBinding.ivServerType.visibility = View.VISIBLE
            viewBinding.ivRefreshServerStat.visibility = View.VISIBLE
            var newIndex = DEFAULT_INDEX
            for (index in it.indices) {
                val server = it[index]
                val isProtocolMatch = when (chosenServerType) {
                    ServerType.OpenVPN -> server.openvpn != null
                    ServerType.SSH -> server.ssh != null
                    ServerType.Hysteria -> server.hysteria != null
                    ServerType.V2Ray -> server.v2ray != null
                    else -> false
                }
                if (isProtocolMatch) {
                    var resolvedServer = server
                    // Hysteria and V2Ray entries go through ConfigUtil.cryptServer before their
                    // conf is read for host and port; OpenVPN and SSH take the host field of the
                    // unconverted server.
                    if ((chosenServerType == ServerType.Hysteria || chosenServerType == ServerType.V2Ray) && configUtil != null) {
                        resolvedServer = ConfigUtil.cryptServer(requireContext(), resolvedServer, false)
                    }
                    val sniHost = when (chosenServerType) {
                        ServerType.OpenVPN, ServerType.SSH -> server.host ?: ""
                        ServerType.Hysteria -> ConfigUtil.hostFromHysteriaConf(resolvedServer.hysteria?.conf) ?: ""
                        ServerType.V2Ray -> ConfigUtil.hostFromV2rayConf(resolvedServer.v2ray?.conf) ?: ""
                        else -> ""
                    }

                    // The port is 0 when no configUtil instance exists, and the placeholder row
                    // below uses -1.
                    hostPorts.add(Pair(sniHost, if (configUtil != null) ConfigUtil.getServerPort(resolvedServer, chosenServerType) else 0))
                    flagResources.add(resources.getIdentifier("img_${server.flag}", "drawable", requireContext().packageName))
                    locationNames.add(server.name)
                    infos.add(server.info)

                    serverIndexMap.add(Pair(newIndex, index))
                    newIndex++
                }
            }
            serverCount = newIndex
        } ?: run {
            hostPorts.add(Pair("", -1))
            flagResources.add(resources.getIdentifier("img_xx", "drawable", requireContext().packageName))
            locationNames.add(getString(R.string.error_name_identifier))
            infos.add("-")
            viewBinding.ivServerType.visibility = View.INVISIBLE
            viewBinding.ivRefreshServerStat.visibility = View.INVISIBLE
            serverCount = DEFAULT_INDEX
        }

        // The adapter receives the (host, port) pairs alongside the flags, names and infos built
        // above.
        spServer.adapter = ServerSpinnerAdapter(requireContext(), hostPorts.toList(), flagResources.toIntArray(), locationNames.toTypedArray(), infos.toTypedArray(), LambdaCallback(this, 3))
        // ServerSelectionListener gets the same names and infos lists built here, so their order
        // matches the adapter rows.
        spServer.onItemSelectedListener = ServerSelectionListener(this, locationNames, infos)
        pendingServerSelection = true
    }

    fun restoreSpinnerSelections() {
        if (pendingServerSelection) {
            // A saved position past the last row falls back to 0. With serverCount 2 and a saved
            // 3, 2 - 1 < 3 selects 0; with the placeholder (count 0), 0 is always used.
            val saved = kvPreferences.decodeInt("chosenServer", DEFAULT_INDEX)
            spServer.setSelection(if (serverCount - 1 < saved) DEFAULT_INDEX else saved)
            pendingServerSelection = false
        }
        if (pendingNetworkSelection) {
            val saved = kvPreferences.decodeInt("chosenNetwork", DEFAULT_INDEX)
            spNetwork.setSelection(if (networkCount - 1 < saved) DEFAULT_INDEX else saved)
            pendingNetworkSelection = false
        }
    }

    fun importServersJson(jsonStr: String) {
        // A string that is not a JSON object throws JSONException out of this method; a missing or
        // non-array key is only logged.
        val jsonObject = JSONObject(jsonStr)

        var serversArray: JSONArray? = null
        var networksArray: JSONArray? = null

        try {
            serversArray = jsonObject.getJSONArray("servers")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Each array is wrapped again in its own object under the same key and written to
        // importedServer or importedNetwork in filesDir.
        serversArray?.also {
            val wrapper = JSONObject().apply { put("servers", it) }
            FileUtil.writeFile(requireContext(), requireContext().filesDir.absolutePath, "importedServer", false, wrapper.toString())
        }

        if (jsonObject.has("networks")) {
            try {
                networksArray = jsonObject.getJSONArray("networks")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            networksArray?.also {
                val wrapper = JSONObject().apply { put("networks", it) }
                FileUtil.writeFile(requireContext(), requireContext().filesDir.absolutePath, "importedNetwork", false, wrapper.toString())
            }
        }

        // The success dialog is shown after both steps regardless of what was written, with a
        // label_restart action.
        AlertDialogHelper.buildDialog(requireActivity(), null, getString(R.string.title_import_success), getString(R.string.message_new_resources_added), null, DialogCallback.CANCEL, getString(R.string.label_restart), LambdaCallback(this, 5), false, 281).show()
    }

    fun setUserTime(userTime: Long) {
        // A running timer service and countdown are stopped before the new credit is stored, so
        // neither runs against the old value.
        if (isServiceRunning()) {
            ServiceConfigurator.stopService(requireContext(), TimerService::class.java)
            creditTimer?.cancel()
        }
        kvPreferences.l(userTime, "userTime")
        // While timerEnabled is false only the store happens, and a timer service stopped above
        // stays stopped.
        if (!timerEnabled) return

        if (isServiceRunning()) {
            // Restarts the timer service and a fresh countdown from the stored credit read back
            // through getUserTime.
            ServiceConfigurator.startService(requireContext(), TimerService::class.java, false, null)
            if (timerEnabled) {
                creditTimer?.cancel()
                creditTimer = CreditCountDownTimer(getUserTime(), this).also { it.start() }
            }
        }
    }

    fun showCreatorNote() {
        // The stored note is inserted into an HTML string under a fixed heading; an empty or
        // missing note hides the view and clears its text.
        val creatorNote = kvPreferences.decodeString("message", "")
        if (!creatorNote.isNullOrEmpty()) {
            viewBinding.tvCreatorMessage.visibility = View.VISIBLE
            viewBinding.tvCreatorMessage.text = ServiceConfigurator.fromHtml("Creator's Note:<br><br>%s".format(creatorNote))
        } else viewBinding.tvCreatorMessage.apply{ ViewExtensions.hide(this); text = "" }

        val importValidity = kvPreferences.f(0L, "importValidity")
        // importValidity is in milliseconds and is formatted with the English locale, whatever the
        // device locale is.
        if (importValidity > 0) ServiceConfigurator.showToast(requireContext(), getString(R.string.message_expiry_s).format(SimpleDateFormat("EEE MMM dd, yyyy hh:mm a", Locale.ENGLISH).format(importValidity)), 0, 0, false, 14)
    }

    companion object {
        const val DEFAULT_INDEX = 0

        fun isValidHostPort(hostPort: String): Boolean =
            hostPort.isNotEmpty() && hostPort.length >= 5 && hostPort.contains(":") &&
                    hostPort.split(":").size >= 2 && (hostPort.split(":"))[1].toIntOrNull() != null &&
                    (hostPort.split(":"))[1].toInt() > 0
    }
}
