/*
 * Shows the VPN log as a list in the second home tab. onCreateView finds the list and the log text
 * view, configures a LogAdapter from the activity's saved time format and verbosity, and installs
 * it. onViewCreated then adds a menu for clearing the log and starts observing the shared logs
 * LiveData. onStop writes the two settings back, and onDestroy takes the adapter out of
 * VpnStatus.listeners.
 */
package com.bd.rstun.presentation.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.ListFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.viewbinding.ViewBindings
import com.bd.rstun.R
import com.google.android.material.textview.MaterialTextView
import com.welrovio.common.vpnstatus.VpnStatus
import com.welrovio.openssh.OpenSSHService
import unnamed.LogAdapter
import unnamed.LogItemLongClickListener
import unnamed.LogsObserver
import unnamed.MenuProvider
import unnamed.addMenuProvider

class LogFragment : ListFragment() {

    /**
     * Set in onCreateView once both views are found; it stays null before that.
     */
    var logView: MaterialTextView? = null
    /**
     * Scoped to the activity, so logs is the same LiveData that HomeActivity's view model holds.
     */
    val viewModel: HomeActivityViewModel by activityViewModels()

    /**
     * First touched in onCreateView; requireContext would throw if it were first used before the
     * fragment was attached.
     */
    val logAdapter: LogAdapter by lazy { LogAdapter(requireContext()) }

    override fun onViewCreated(view: View, sis: Bundle?) {
        super.onViewCreated(view, sis)
        val activity: ComponentActivity = requireActivity()
        val menuProvider: MenuProvider by lazy {
            object : MenuProvider {

                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.logmenu, menu)
                }

                override fun onPrepareMenu(menu: Menu) {}

                override fun onMenuClosed(menu: Menu) {}

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return when (menuItem.itemId) {
                        // The log is cleared through VpnStatus rather than on the adapter here.
                        R.id.logclear_log -> {
                            VpnStatus.clearLog()
                            true
                        }
                        else -> true
                    }
                }
            }
        }
        // Bound to viewLifecycleOwner, so the menu is removed when the view is destroyed and added
        // again when it is recreated.
        activity.addMenuProvider(menuProvider, viewLifecycleOwner)
        listView.onItemLongClickListener = LogItemLongClickListener(this)
        // Also bound to viewLifecycleOwner, so a recreated view gets a single new observer instead
        // of a second one.
        viewModel.logs.observe(viewLifecycleOwner, Observer(LogsObserver(this)))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, sis: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_log, container, false)
        // Tracks which lookup failed: it starts as the list ID and switches to log_view once the
        // list is found, so the exception names the first missing view.
        var missingId = android.R.id.list
        val listView = ViewBindings.findChildViewById<ListView>(view, android.R.id.list)
        if (listView != null) {
            missingId = R.id.log_view
            val logView = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.log_view)
            if (logView != null) {
                val root = view as ConstraintLayout
                logAdapter.timeFormat = requireActivity().getPreferences(Context.MODE_PRIVATE).getInt("logtimeformat", 1)
                // Verbosity is read from the activity's private preferences, default 4; onStop() writes
                // it back under the same key, so the key names must stay in step.
                val newVerbosityLevel = requireActivity().getPreferences(Context.MODE_PRIVATE).getInt("verbositylevel", 4)
                logAdapter.logLevel = newVerbosityLevel
                // Sent only if the adapter has a handler, after the time format and level are set
                // on the adapter.
                logAdapter.handler?.sendEmptyMessage(3)
                logAdapter.handler?.sendEmptyMessage(2)
                listAdapter = logAdapter
                this.logView = logView
                return root
            }
        }
        // Reached only when fragment_log lacks one of the two required views.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroy() {
        val adapter = logAdapter
        // The adapter is removed under the VpnStatus class lock, before super.onDestroy(), so the removal
        // cannot interleave with other code synchronized on that class.
        synchronized(VpnStatus::class.java) {
            VpnStatus.listeners.remove(adapter)
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Intent(requireContext(), OpenSSHService::class.java).setAction("com.welrovio.openssh:startTunnel")
    }

    override fun onStop() {
        // Saved before super.onStop under the keys onCreateView reads, so a changed time format or
        // level carries over to the next view.
        requireActivity().getPreferences(Context.MODE_PRIVATE).edit()
            .putInt("logtimeformat", logAdapter.timeFormat)
            .putInt("verbositylevel", logAdapter.logLevel)
            .apply()
        super.onStop()
    }
}
