/*
 * Hosts the main screen: it loads saved config files into the ConfigUtil singleton, sets up the
 * navigation drawer, a two-page ViewPager2 with tabs and the wake-lock switch, and starts the ads
 * consent flow. While resumed, it is registered as a VpnStatus status and log listener and is
 * bound to OpenVPNService through vpnConnection, and onPause undoes both, so listener callbacks
 * reach it only between onResume and onPause. Status and byte-count callbacks are passed on
 * through runOnUiThread tasks. Tunnels are stopped through stopTunnel, which chooses the stop path
 * by the current server type and also runs from onDestroy.
 */
package com.bd.rstun.presentation.home

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.view.Gravity
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bd.rstun.R
import com.bd.rstun.presentation.StartingActivity
import com.bd.rstun.util.AppOpenAdUtil
import com.bd.rstun.util.ConfigUtil
import com.bd.rstun.util.FileUtil
import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.ironsource.mediationsdk.IronSource
import com.welrovio.common.domain.ServerType
import com.welrovio.common.util.CoreAppUtil
import com.welrovio.common.vpnstatus.VpnStatus
import com.welrovio.hysteria.core.HysteriaHelper
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.AboutDialogFactory
import unnamed.ActionBarDrawerToggle
import unnamed.ActivityHomeBinding
import unnamed.AdsInitializationListener
import unnamed.ConnectionStatus
import unnamed.ConsentFailureListener
import unnamed.CustomDialogFactory
import unnamed.DrawerItemListener
import unnamed.ExitDialogFactory
import unnamed.HomeActivityCallback
import unnamed.HomePagerAdapter
import unnamed.ImportDialogFactory
import unnamed.LogListener
import unnamed.NotificationDialogFactory
import unnamed.PageItem
import unnamed.PermissionHelper
import unnamed.ProgressDialogFactory
import unnamed.ResourceDialogFactory
import unnamed.ResourcesMessageHandler
import unnamed.StatusListener
import unnamed.StatusUpdateTask
import unnamed.TabConfigurator
import unnamed.TrafficUpdateTask
import unnamed.VersionLongClickListener
import unnamed.VpnServiceConnection
import unnamed.WakeLockSwitchListener
import unnamed.IVpnService
import unnamed.showMessage

class HomeActivity :
    AppCompatActivity(), StatusListener, LogListener {

    /**
     * Inflated on first access, which is setContentView in onCreate, so every later read sees that
     * same view tree.
     */
    val viewBinding: ActivityHomeBinding by lazy { ActivityHomeBinding.inflate(layoutInflater) }
    val viewModel: HomeActivityViewModel by viewModels()
    /**
     * Default MMKV instance, holding the isResourcesDev, cpuWakeLock and resourcesUrl keys read in
     * this class.
     */
    val kvPreferences by lazy { MMKV.defaultMMKV() }
    /**
     * Used only through a null-safe call in stopTunnel, so a stop before the service is connected
     * calls nothing on it.
     */
    var vpnService: IVpnService? = null
    val vpnConnection = VpnServiceConnection(1, this)
    /**
     * The launchers are registered in field initializers, so they exist before the activity
     * reaches STARTED, as registerForActivityResult requires; each passes a different code to
     * HomeActivityCallback.
     */
    val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeActivityCallback(this, 0))
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), HomeActivityCallback(this, 1))
    val configLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), HomeActivityCallback(this, 5))
    /**
     * Assigned in onCreate just before initAds is first called; a call before that would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var consentInfo: ConsentInformation
    /**
     * Replaced on each fetchResources call; onStop and stopTunnel stop it and reset it to null.
     */
    var requestQueue: RequestQueue? = null
    /**
     * Read from MMKV in onCreate, falling back to an empty string when the key is missing;
     * fetchResources uses it as the GET URL.
     */
    lateinit var resourcesUrl: String
    var loaded: Boolean = false
    /**
     * Built on the main looper in onCreate; updateStatus posts to it, so it must exist before any
     * status callback arrives.
     */
    lateinit var mHandler: Handler
    /**
     * getAndSet makes the check and the set one atomic step, so MobileAds.initialize runs at most
     * once per activity instance even if consent callbacks and onCreate both call initAds.
     */
    val adsInitialized = AtomicBoolean(false)
    /**
     * Each dialog is built by its factory on first access; dismiss() in onStop and stopTunnel also
     * counts as an access and builds the progress dialog if needed.
     */
    val progressDialog: Dialog by lazy(ProgressDialogFactory(this))
    val exitDialog: Dialog by lazy(ExitDialogFactory(this))
    val resourceDialog: Dialog by lazy(ResourceDialogFactory(this))
    val notificationDialog: Dialog by lazy(NotificationDialogFactory(this))
    val aboutDialog: Dialog by lazy(AboutDialogFactory(this))
    val customDialog: Dialog by lazy(CustomDialogFactory(this))
    val importDialog: Dialog by lazy(ImportDialogFactory(this))

    /**
     * Matching ignores case, so "STOP_TUNNEL" also schedules stopTunnel 333 ms later on mHandler;
     * the UI task is handed over whether or not that happens.
     */
    override fun updateStatus(state: String?, msg: String?, resId: Int, tryCount: ConnectionStatus?, intent: Intent?) {
        if (state != null) CoreAppUtil.log(state, "state")
        if (msg != null && msg.contains("stop_tunnel", true))
            mHandler.postDelayed({ stopTunnel() }, 333)
        // The text shown comes from VpnStatus, not from msg; both are passed to the task together
        // with tryCount and state.
        val status = VpnStatus.getStatusMessage(this)
        runOnUiThread(StatusUpdateTask(this, status, msg, tryCount, state))
    }

    override fun onLogMessage(msg: String) {}

    /**
     * Only the running totals are formatted and shown; the per-interval diffs are not used.
     */
    override fun onByteCountUpdated(inTotal: Long, outTotal: Long, inDiff: Long, outDiff: Long) {
        val res = resources
        val inData = CoreAppUtil.formatSize(inTotal, false, res)
        val outData = CoreAppUtil.formatSize(outTotal, false, res)
        runOnUiThread(TrafficUpdateTask(4, this, inData, outData))
    }

    /**
     * Does nothing unless the resources file reads as non-null. When it does, the cached lists on
     * ConfigUtil are cleared and every JSON field is set in one pass, so each field takes whatever
     * its read returned, null included, and no older value is kept.
     */
    fun loadConfig() {
        val resourcesConfig = FileUtil.readFile(this, "resources")
        if (resourcesConfig != null) {
            val customServerConfig = FileUtil.readFile(this, "customServer")
            val customNetworkConfig = FileUtil.readFile(this, "customNetwork")
            val importedServerConfig = FileUtil.readFile(this, "importedServer")
            val importedNetworkConfig = FileUtil.readFile(this, "importedNetwork")
            val customConfig = try {
                // readLine drops line terminators, so the lines of the "custom" asset are joined
                // with no separator. A read failure leaves custom null instead of aborting the
                // load; the reader is closed either way.
                BufferedReader(InputStreamReader(assets.open("custom"))).use { br ->
                    val sb = StringBuilder()
                    var line: String?
                    while (br.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    sb.toString()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
            // getInstance may return null, and then the values read above are discarded.
            val conf = ConfigUtil.getInstance()
            conf?.apply {
                // Clearing these first leaves no list on the instance that was derived from the
                // previous JSON.
                servers = null
                networks = null
                cachedNetworks = null
                blockedApps = null
                allowedApps = null
                configJson = resourcesConfig
                serversJson = customServerConfig
                networksJson = customNetworkConfig
                networksArrayJson = customConfig
                serversExtraJson = importedServerConfig
                networksExtraJson = importedNetworkConfig
            }
        }
    }

    /**
     * Acts only when the requested value differs from the stored flag. Example: stored false,
     * onOff true deletes the resources file, saves true and restarts at StartingActivity; stored
     * false, onOff false only shows a message.
     */
    fun setResourcesDev(onOff: Boolean) {
        if (onOff == kvPreferences.decodeBool("isResourcesDev", false)) {
            showMessage(getString(R.string.message_already_set))
        } else {
            val resources = File(filesDir.absolutePath, "resources")
            if (resources.exists()) resources.delete()
            // Saved before finishAffinity and the restart, so the new StartingActivity reads the
            // new value.
            kvPreferences.encode("isResourcesDev", onOff)
            finishAffinity()
            val intent = Intent(this, StartingActivity::class.java)
            startActivity(intent)
        }
    }

    fun initAds() {
        // The flag is set only after consentInfo.canRequestAds() passes, so a call made before that leaves it
        // false and a later call can still initialize; once set, repeat calls do nothing.
        if (consentInfo.canRequestAds() && !adsInitialized.getAndSet(true)) {
            MobileAds.initialize(this, AdsInitializationListener())
            AppOpenAdUtil(application)
            viewModel._loading.value = true
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        exitDialog.show()
    }

    /**
     * consentInfo is assigned before initAds first reads it, and mHandler exists before onResume
     * registers the status listener.
     */
    override fun onCreate(sis: Bundle?) {
        super.onCreate(sis)
        this.setContentView(this.viewBinding.root)
        val toolBar = viewBinding.include.incToolbar.toolbar
        setSupportActionBar(toolBar)
        loadConfig()
        val drawerLayout = viewBinding.drawerLayout
        val drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolBar)
        drawerLayout.addDrawerListener(drawerToggle)
        // Turn the drawer indicator on and sync it with the drawer's open state
        val delegate = drawerToggle.activityImpl
        val slider = drawerToggle.drawerArrowDrawable
        val closeDescRes = drawerToggle.closeDrawerContentDescRes
        val openDescRes = drawerToggle.openDrawerContentDescRes
        // This block runs only while the indicator is off and then turns it on, so the block below runs
        // afterwards.
        if (!drawerToggle.isDrawerIndicatorEnabled) {
            val drawer = drawerToggle.drawerLayout
            // Open drawer pairs with the close description, closed drawer with the open one.
            val descRes = if (drawer.isDrawerOpen(Gravity.START)) closeDescRes else openDescRes
            if (!drawerToggle.warnedForDisplayHomeAsUp && !delegate.isNavigationVisible) {
                drawerToggle.warnedForDisplayHomeAsUp = true
            }
            delegate.setActionBarUpIndicator(slider, descRes)
            drawerToggle.isDrawerIndicatorEnabled = true
        }
        val drawer = drawerToggle.drawerLayout
        // Position is 1.0 when the drawer is open and 0.0 when it is closed, so the indicator
        // starts in the drawer's current state.
        drawerToggle.setPosition(if (drawer.isDrawerOpen(Gravity.START)) 1.0f else 0.0f)
        // The block above has just enabled the indicator, so this always sets the up indicator
        // again with the current description.
        if (drawerToggle.isDrawerIndicatorEnabled) {
            val current = drawerToggle.drawerLayout
            val descRes = if (current.isDrawerOpen(Gravity.START)) closeDescRes else openDescRes
            if (!drawerToggle.warnedForDisplayHomeAsUp && !delegate.isNavigationVisible) {
                drawerToggle.warnedForDisplayHomeAsUp = true
            }
            delegate.setActionBarUpIndicator(slider, descRes)
        }
        // Header view of the navigation drawer
        viewBinding.navigationView.run {
            // The version text is a fixed string, not read from package info.
            getHeaderView(0).findViewById<TextView>(R.id.version_name)!!.text = "2.6"
            getHeaderView(0).findViewById<TextView>(R.id.version)!!
                .setOnLongClickListener(VersionLongClickListener(drawerLayout, this@HomeActivity))
            viewBinding.navigationView.setNavigationItemSelectedListener(
                DrawerItemListener(this@HomeActivity, 2, drawerLayout)
            )
        }
        val adapter = HomePagerAdapter(this)
        val pages = adapter.pages
        // Page order sets tab order: HomeFragment is page 0 and LogFragment page 1, matching the
        // titles array below.
        pages.add(PageItem(HomeFragment::class.java))
        pages.add(PageItem(LogFragment::class.java))
        val vp2 = viewBinding.include.incTabLayout.viewPager
        // The off-screen limit equals the page count, so both fragments stay created while the
        // user switches tabs.
        vp2.offscreenPageLimit = adapter.itemCount
        vp2.adapter = adapter
        val titles = arrayOf(getString(R.string.menu_home), getString(R.string.menu_logs))
        TabLayoutMediator(
            viewBinding.include.incTabLayout.tabLayout,
            vp2,
            TabConfigurator(3, titles)
        ).attach()

        (viewBinding.navigationView.getMenu().findItem(R.id.wakelock).actionView as SwitchCompat).apply {
            // Starts from the saved cpuWakeLock value, false when unset; the listener is attached
            // afterwards, so this initial value does not fire it.
            isChecked = kvPreferences.decodeBool("cpuWakeLock", false)
            setOnCheckedChangeListener(WakeLockSwitchListener(this@HomeActivity, this, 1))
        }

        viewModel.resMsg.observe(this, Observer(ResourcesMessageHandler(2, this)))
        // HomeFragment raises this when only the placeholder row exists: offer to fetch the resources.
        viewModel.missingResourceEvent.observe(this) { resourceDialog.show() }
        resourcesUrl = kvPreferences.decodeString("resourcesUrl") ?: ""
        mHandler = Handler(mainLooper)
        // Requested only on Android 13 and up, where POST_NOTIFICATIONS is a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !PermissionHelper.isGranted(this, android.Manifest.permission.POST_NOTIFICATIONS)
        ) {
            permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // The loading flag starts false; initAds sets it true once ads are initialized.
        viewModel._loading.value = false
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInfo = UserMessagingPlatform.getConsentInformation(this)
        // reset() clears stored consent state, so each onCreate asks again from a clean state.
        consentInfo.reset()
        // initAds is also called right after the request, so ads start at once when
        // consentInfo.canRequestAds() already holds.
        consentInfo.requestConsentInfoUpdate(this, params, HomeActivityCallback(this, 4), ConsentFailureListener(8))
        initAds()
    }

    override fun onStop() {
        super.onStop()
        // The download queue is stopped and dropped when the activity leaves the screen, and the
        // progress dialog is closed with it.
        requestQueue?.stop()
        requestQueue = null
        progressDialog.dismiss()
    }

    /**
     * Sends one GET to resourcesUrl through a new Volley queue, stopping any earlier queue first.
     * The response and the error both go to HomeActivityCallback and are told apart by the code
     * passed in.
     */
    fun fetchResources() {
        val responseListener = HomeActivityCallback(
            this,
            2,
        )
        val errorListener = HomeActivityCallback(
            this,
            3,
        )
        // Inside apply, this is the URL string, so it becomes the request URL; the activity is
        // reached as this@HomeActivity.
        resourcesUrl.apply {
            val request = StringRequest(
                Request.Method.GET,
                this,
                responseListener,
                errorListener
            )
            requestQueue?.stop()
            requestQueue = Volley.newRequestQueue(this@HomeActivity)
            requestQueue!!.add(request)
        }
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, so the context is still valid for the broadcast and the
        // helper calls.
        stopTunnel()
        super.onDestroy()
    }

    /**
     * Clears the download state, then stops the tunnel the way its type needs: for OpenVPN it
     * marks the profile disconnected and asks the bound service to stop, for SSH it sends a local
     * broadcast, and for Hysteria it calls its helper.
     */
    fun stopTunnel() {
        requestQueue?.stop()
        requestQueue = null
        progressDialog.dismiss()
        // Server types other than these three are left alone. vpnService may be null, and then
        // nothing is called; a RemoteException from stopVpn is logged, not thrown.
        when (VpnStatus.currentServerType) {
            ServerType.OpenVPN -> {
                ProfileManager.setConntectedVpnProfileDisconnected(this)
                vpnService?.run {
                    try {
                        stopVpn(false)
                    } catch (e: RemoteException) {
                        VpnStatus.logException(e)
                    }
                }
            }
            // LocalBroadcastManager delivers only inside this process, and the action string must
            // match the one the SSH tunnel side registers for.
            ServerType.SSH -> LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("::stopTunnelService"))
            ServerType.Hysteria -> {
                HysteriaHelper.stop(this)
            }
            else -> {}
        }
    }

    override fun onPause() {
        // Mirrors onResume step for step; each onPause follows the bindService in onResume, so
        // unbindService has a binding to release.
        VpnStatus.removeStatusListener(this)
        VpnStatus.removeLogListener(this)
        IronSource.onPause(this)
        unbindService(vpnConnection)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        VpnStatus.addStatusListener(this)
        VpnStatus.addLogListener(this)
        IronSource.onResume(this)
        // BIND_AUTO_CREATE creates OpenVPNService if it is not running, so vpnConnection can
        // connect before any tunnel is started.
        bindService(
            Intent(this, OpenVPNService::class.java).setAction("de.blinkt.openvpn.START_SERVICE"),
            vpnConnection,
            BIND_AUTO_CREATE
        )
    }
}
