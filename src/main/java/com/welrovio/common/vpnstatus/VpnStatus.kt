/*
 * Keeps the tunnel status in one process-wide object. updateState records the last state, message,
 * resource, level and intent and passes them to state listeners, then to status listeners.
 * updateByteCount does the same for traffic, and the log methods pass text lines to log listeners.
 * The listener lists are copy-on-write, so a listener may add or remove listeners while it is
 * being notified. Contexts met through listeners, services or message lookups are kept as the
 * application context and used for resource-based log lines.
 */
package com.welrovio.common.vpnstatus

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.welrovio.common.domain.ServerType
import java.util.concurrent.CopyOnWriteArrayList
import unnamed.ByteCountListener
import unnamed.ConnectionLevel
import unnamed.LogListener
import unnamed.StateListener
import unnamed.StatusListener

/**
 * Process-wide tunnel status: the last state, the traffic totals and the log lines, handed to
 * every registered listener. New state and status listeners get the last state at once.
 */
object VpnStatus {
    @JvmField
    val listeners: MutableList<LogListener> = CopyOnWriteArrayList()
    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val statusListeners = CopyOnWriteArrayList<StatusListener>()
    private val byteCountListeners = CopyOnWriteArrayList<ByteCountListener>()

    /** Receives 101 when a tunnel service is destroyed: a tunnel not yet reported stopped is reported not connected. */
    @JvmField
    var statusHandler: Handler? = Handler(Looper.getMainLooper()) { msg ->
        (msg.what == 101).also { if (it && lastLevel != ConnectionLevel.LEVEL_NOTCONNECTED) updateState("NOPROCESS", "", 0, ConnectionLevel.LEVEL_NOTCONNECTED) }
    }

    @JvmStatic
    var currentServerType: ServerType = ServerType.Unknown

    private var appContext: Context? = null
    private var lastState = "NOPROCESS"
    private var lastMessage = ""
    private var lastResId = 0
    private var lastLevel = ConnectionLevel.LEVEL_NOTCONNECTED
    private var lastIntent: Intent? = null
    /**
     * Holds, in order, the in total, the out total, the in change and the out change.
     */
    private var lastBytes = longArrayOf(0, 0, 0, 0)

    /**
     * Maps a state name to its level. Any name not listed, e.g. "WAIT", counts as connecting.
     */
    @JvmStatic
    fun levelOf(state: String): ConnectionLevel = when (state) {
        "CONNECTED" -> ConnectionLevel.LEVEL_CONNECTED
        "DISCONNECTED", "EXITING", "NOPROCESS" -> ConnectionLevel.LEVEL_NOTCONNECTED
        "AUTH_FAILED" -> ConnectionLevel.LEVEL_AUTH_FAILED
        "STARTING" -> ConnectionLevel.LEVEL_START
        "USER_VPN_PERMISSION" -> ConnectionLevel.LEVEL_WAITING_FOR_USER_INPUT
        else -> ConnectionLevel.LEVEL_CONNECTING
    }

    /**
     * A null message is stored and passed on as an empty string. The level defaults to the one
     * levelOf gives the state, e.g. "EXITING" gives not connected.
     */
    @JvmStatic
    @JvmOverloads
    fun updateState(state: String, message: String?, resId: Int = 0, level: ConnectionLevel = levelOf(state), intent: Intent? = null) {
        lastState = state
        lastMessage = message ?: ""
        lastResId = resId
        lastLevel = level
        lastIntent = intent
        stateListeners.forEach { it.updateState(state, lastMessage, resId, level, intent) }
        statusListeners.forEach { it.updateStatus(state, lastMessage, resId, level, intent) }
    }

    /** Takes the totals so far; the differences since the last call go along. */
    @JvmStatic
    fun updateByteCount(inTotal: Long, outTotal: Long) {
        // Changes are taken from the previous totals and never go below zero: totals of 1000 and
        // 500 followed by 1500 and 400 give changes of 500 and 0.
        lastBytes = longArrayOf(inTotal, outTotal, maxOf(0, inTotal - lastBytes[0]), maxOf(0, outTotal - lastBytes[1]))
        val (i, o, di, dout) = lastBytes
        byteCountListeners.forEach { it.updateByteCount(i, o, di, dout) }
        statusListeners.forEach { it.onByteCountUpdated(i, o, di, dout) }
    }

    /**
     * Starting, connecting and waiting for the user all count as active; only not connected and
     * auth failed do not.
     */
    @JvmStatic
    fun isVpnActive(): Boolean =
        lastLevel != ConnectionLevel.LEVEL_NOTCONNECTED && lastLevel != ConnectionLevel.LEVEL_AUTH_FAILED

    /** The last state as text: its string resource if it has one, then its message. */
    @JvmStatic
    fun getLastStatusMessage(context: Context): String {
        remember(context)
        // Example: a resource reading "Connecting" with the message "server A" gives "Connecting:
        // server A". With no resource and no message, the state name itself is returned.
        val prefix = if (lastResId != 0) context.getString(lastResId) else ""
        return when {
            prefix.isEmpty() -> lastMessage.ifEmpty { lastState }
            lastMessage.isEmpty() -> prefix
            else -> "$prefix: $lastMessage"
        }
    }

    @JvmStatic
    fun getStatusMessage(context: Context): String = getLastStatusMessage(context)

    @JvmStatic
    fun addStateListener(listener: StateListener) {
        remember(listener)
        // Because of addIfAbsent, a second registration does nothing, and the last state is not
        // replayed to it.
        if (stateListeners.addIfAbsent(listener)) listener.updateState(lastState, lastMessage, lastResId, lastLevel, lastIntent)
    }

    @JvmStatic
    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    @JvmStatic
    fun addStatusListener(listener: StatusListener) {
        remember(listener)
        if (statusListeners.addIfAbsent(listener)) listener.updateStatus(lastState, lastMessage, lastResId, lastLevel, lastIntent)
    }

    @JvmStatic
    fun removeStatusListener(listener: StatusListener) {
        statusListeners.remove(listener)
    }

    @JvmStatic
    fun addByteCountListener(listener: ByteCountListener) {
        // A new traffic listener is given the last totals and changes at once.
        if (byteCountListeners.addIfAbsent(listener)) listener.updateByteCount(lastBytes[0], lastBytes[1], lastBytes[2], lastBytes[3])
    }

    @JvmStatic
    fun removeByteCountListener(listener: ByteCountListener) {
        byteCountListeners.remove(listener)
    }

    @JvmStatic
    fun addLogListener(listener: LogListener) {
        remember(listener)
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @JvmStatic
    fun removeLogListener(listener: LogListener) {
        listeners.remove(listener)
    }

    /** A stopping service no longer hears state and traffic. */
    @JvmStatic
    fun detachService(service: Service) {
        // Only the lists matching the service's interfaces are touched; status and log listeners
        // stay registered.
        if (service is StateListener) removeStateListener(service)
        if (service is ByteCountListener) removeByteCountListener(service)
    }

    @JvmStatic
    fun notifyStopped(service: Service) {
        remember(service)
        // Listeners hear the stop first. The traffic totals are reset afterwards without notifying
        // traffic listeners, so the next update counts its changes from zero.
        updateState("NOPROCESS", "", 0, ConnectionLevel.LEVEL_NOTCONNECTED)
        lastBytes = longArrayOf(0, 0, 0, 0)
    }

    @JvmStatic
    fun clearLog() {
        listeners.forEach { it.onClear() }
    }

    @JvmStatic
    fun logMessage(msg: String?) {
        // A null line is dropped before it reaches any listener.
        val line = msg ?: return
        listeners.forEach { it.onLogMessage(line) }
    }

    /**
     * Every log level below ends in logMessage, so listeners receive the same plain line whatever
     * the level.
     */
    @JvmStatic
    fun logInfo(msg: String?) = logMessage(msg)

    /** A string resource of the app, formatted with args once a context is known. */
    @JvmStatic
    fun logInfo(resId: Int, vararg args: Any?) =
        logMessage(appContext?.getString(resId, *args) ?: "Log (no context) resid $resId")

    @JvmStatic
    fun logDebug(msg: String?) = logMessage(msg)

    @JvmStatic
    fun logWarning(msg: String?) = logMessage(msg)

    @JvmStatic
    fun logError(msg: String?) = logMessage(msg)

    @JvmStatic
    fun logException(e: Throwable) = logMessage(e.toString())

    /** Listeners and services that are contexts give the context for string resources. */
    private fun remember(owner: Any) {
        // Falls back to the context itself when it has no application context.
        if (owner is Context) appContext = owner.applicationContext ?: owner
    }
}
