/*
 * Runs an Android service that hosts a tunnel worker, mirrors its state and traffic counters in an
 * ongoing foreground notification, and tears it down on request. onCreate prepares the main-thread
 * handler, the connectivity manager and the default-network callback, and onStartCommand registers
 * the local broadcast receiver and the VpnStatus state and byte-count listeners. After
 * registering, onStartCommand either returns for a start-tunnel action, schedules a stop for the
 * stop action, or shows a starting notification and launches a worker thread. updateState and
 * updateByteCount share the connected flag and connectedSince timestamp to pick the notification
 * channel and text, while scheduleStop, stopTunnel and onDestroy undo the running state and
 * registrations.
 */
package com.welrovio.openssh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovio.common.DataHolder;
import com.welrovio.common.util.CoreAppUtil;
import com.welrovio.common.vpnstatus.VpnStatus;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import unnamed.ConnectionLevel;
import unnamed.NotificationHelper;
import unnamed.OpenSSHBinder;
import unnamed.SshTunnelThread;
import unnamed.PrefsUtil;
import unnamed.ServiceConfigurator;
import unnamed.ServiceNetworkCallback;
import unnamed.ServiceRunnable;
import unnamed.StatusReceiver;
import unnamed.StateListener;
import unnamed.ByteCountListener;

public class OpenSSHService extends Service implements StateListener, ByteCountListener {

    /**
     * Built from the fully qualified class name plus "::restartServiceBroadcast", and added to the
     * receiver's filter next to the stop action in onStartCommand.
     */
    public static final String RESTART_SERVICE_ACTION = OpenSSHService.class.getName().concat("::restartServiceBroadcast");
    public final ServiceNetworkCallback networkCallback = new ServiceNetworkCallback(this);
    /**
     * Registered for local broadcasts on every onStartCommand and unregistered in onDestroy.
     */
    public final StatusReceiver statusReceiver = new StatusReceiver(3, this);
    public final OpenSSHBinder binder = new OpenSSHBinder(this);
    public Handler mainHandler;
    public ConnectivityManager connectivityManager;
    /**
     * updateState drops every state change while this is null, and stopTunnel interrupts it when
     * set.
     */
    public Thread tunnelThread;
    /**
     * A non-null value marks a tunnel to shut down; stopTunnel clears it afterwards, so a second
     * stop skips the shutdown step.
     */
    public SshTunnelThread tunnel;
    public MMKV settings;
    /**
     * Stamped when the connected state arrives and passed as the notification time by
     * updateByteCount, so the shown time is the connection start.
     */
    public long connectedSince;
    /**
     * Gates updateByteCount: traffic lines replace the notification text only while this is true.
     */
    public boolean connected = false;

    /**
     * Targets HomeActivity by joining the package name to a fixed suffix, so package "a.b" yields
     * "a.b.presentation.home.HomeActivity"; CLEAR_TOP reuses an existing instance, and the request
     * code is 0.
     */
    public static PendingIntent createHomePendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setComponent(new ComponentName(context, context.getPackageName() + ".presentation.home.HomeActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public final void updateState(String state, String message, int resId, ConnectionLevel level, Intent intent) {
        if (this.tunnelThread == null) return;
        String channel;
        // A connected state records the start time, posts ServiceRunnable code 1 on the main
        // looper after 2000 ms and moves the notification to the low-priority "openvpn_bg"
        // channel; every other level goes to "openvpn_newstat".
        if (level.equals(ConnectionLevel.LEVEL_CONNECTED)) {
            this.connected = true;
            this.connectedSince = System.currentTimeMillis();
            new Handler(this.getMainLooper()).postDelayed(new ServiceRunnable(this, 1), 2000L);
            CoreAppUtil.vibrateIfEnabled(this);
            channel = "openvpn_bg";
        } else {
            this.connected = false;
            channel = "openvpn_newstat";
        }
        // The match ignores case, so "Connection Established" shows the connected title while any
        // other message is shown as is.
        this.showNotification(message.toLowerCase().contains("established") ? getString(R.string.main_title_connected) : message, "", channel, 0L, level, intent);
        // An auth failure, by level or by message text, or a message starting with "STOP_TUNNEL"
        // ends the service through the main-thread stop path.
        if (level == ConnectionLevel.LEVEL_AUTH_FAILED || message.equals("AUTH_FAILED") || message.startsWith("STOP_TUNNEL")) {
            this.scheduleStop();
        }
    }

    public final void scheduleStop() {
        // Posting to mainHandler lets any thread request a stop; mainHandler is set in onCreate,
        // so this needs onCreate to have run.
        this.mainHandler.post(new ServiceRunnable(this, 2));
    }

    /**
     * Returns the first non-loopback IPv4 address over all interfaces in enumeration order, "No IP
     * Available" if none exists, "ERROR Obtaining IP" if the interface scan throws, and
     * "Indisponivel" when no active network is connected or connecting.
     */
    public final String getLocalIpAddress() {
        String ip;
        NetworkInfo netInfo = this.connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            ip = "ERROR Obtaining IP";
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        // first non-loopback IPv4 address
                        if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
                ip = "No IP Available";
            } catch (SocketException e) {
                // keeps the error text
            }
        } else {
            ip = "Indisponivel";
        }
        return ip;
    }

    public final void updateNetworkStatus() {
        String msg;
        try {
            NetworkInfo ni = this.connectivityManager.getActiveNetworkInfo();
            if (ni == null) {
                msg = "not connected";
            } else {
                String subType = ni.getSubtypeName();
                String subType2 = subType == null ? "" : subType;
                subType = ni.getExtraInfo();
                if (subType == null) {
                    subType = "";
                }
                String typeName = ni.getTypeName();
                NetworkInfo.DetailedState detailedState = ni.getDetailedState();
                // Argument order is rearranged by the indices: type "WIFI", state CONNECTED, empty
                // extra and subtype give "CONNECTED  to WIFI ".
                msg = String.format("%2$s %4$s to %1$s %3$s", typeName, detailedState, subType, subType2);
            }
        } catch (Exception e) {
            msg = e.getMessage();
        }
        VpnStatus.logInfo(msg);
    }

    @Override
    public final void updateByteCount(long bytesIn, long bytesOut, long diffIn, long diffOut) {
        if (this.connected) {
            // Totals use the false flag and halved differences the true flag, so a diffIn of 2048
            // is formatted as 1024 next to the running bytesIn total.
            String netstat = String.format(getString(R.string.statusline_bytecount),
                    CoreAppUtil.formatSize(bytesIn, false, getResources()),
                    CoreAppUtil.formatSize(diffIn / 2, true, getResources()),
                    CoreAppUtil.formatSize(bytesOut, false, getResources()),
                    CoreAppUtil.formatSize(diffOut / 2, true, getResources()));
            this.showNotification(netstat, null, "openvpn_bg", this.connectedSince, ConnectionLevel.LEVEL_CONNECTED, null);
        }
    }

    /**
     * Each channel string maps to one notification id through its hashCode, so repeated calls on
     * the same channel replace the earlier notification and keep the service in the foreground.
     */
    public final void showNotification(String msg, String tickerText, String channel, long when, ConnectionLevel level, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder nbuilder = new Notification.Builder(this);
        int priority = 0;

        // "openvpn_bg" gets priority -2, "openvpn_userreq" gets 2, and every other channel stays
        // 0.
        if (channel.equals("openvpn_bg")) {
            priority -= 2;
        } else if (channel.equals("openvpn_userreq")) {
            priority = 2;
        }
        String contentTitle = getString(R.string.app_name);

        BaseBundle holderData = DataHolder.bundle;
        // A title stored under "titleMain" in the shared bundle overrides the app name, which is
        // also the fallback when the key is absent.
        nbuilder.setContentTitle(holderData != null ? holderData.getString("titleMain", getString(R.string.app_name)) : contentTitle);
        nbuilder.setContentText(msg);
        nbuilder.setOnlyAlertOnce(true);
        nbuilder.setOngoing(true);
        nbuilder.setSmallIcon(R.mipmap.ic_notification);
        // Only the waiting-for-user-input level opens the caller's intent; every other level opens
        // the home screen.
        nbuilder.setContentIntent(level == ConnectionLevel.LEVEL_WAITING_FOR_USER_INPUT ?
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE) :
                createHomePendingIntent(this));
        if (when != 0) nbuilder.setWhen(when);

        // Priority and chronometer are set through reflection only for non-zero priorities, and a
        // failed lookup or call is logged without stopping the notification.
        if (priority != 0) {
            try {
                nbuilder.getClass().getMethod("setPriority", Integer.TYPE).invoke(nbuilder, priority);
                nbuilder.getClass().getMethod("setUsesChronometer", Boolean.TYPE).invoke(nbuilder, true);
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException |
                     IllegalAccessException e) {
                VpnStatus.logException(e);
            }
        }
        // The caller's intent was already consumed above, so the parameter is reused for the stop
        // action, which returns to onStartCommand and schedules a stop.
        intent = new Intent(this, OpenSSHService.class);
        intent.setAction("::stopTunnelService");
        PendingIntent stopService = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        nbuilder.addAction(R.drawable.ic_menu_closevpn, getString(R.string.stop), stopService);

        nbuilder.setCategory(Notification.CATEGORY_SERVICE);
        nbuilder.setLocalOnly(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.setChannelId(nbuilder, channel);
        }
        if (tickerText != null && !tickerText.equals("")) {
            nbuilder.setTicker(tickerText);
        }
        mNotificationManager.notify(channel.hashCode(), nbuilder.build());
        startForeground(channel.hashCode(), nbuilder.build());
    }

    /**
     * Synchronized so concurrent stops cannot both shut down the same tunnel; the stopped-service
     * hook and vibration run even when no tunnel exists.
     */
    public final synchronized void stopTunnel() {
        if (this.tunnel != null) {
            this.tunnel.shutdown();
            this.updateNetworkStatus();
            if (this.tunnelThread != null) this.tunnelThread.interrupt();
            this.tunnel = null;
            CoreAppUtil.setWakeLock(this, false);
        }
        ServiceConfigurator.onServiceStopped(this);

        CoreAppUtil.vibrateIfEnabled(this);
    }

    @Override
    public final void onDestroy() {
        // The tunnel is stopped before the receivers and listeners are removed, so its final
        // status still reaches them.
        this.stopTunnel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
        }
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        Handler handler = VpnStatus.statusHandler;
        // Message 101 is sent only when a status handler is set.
        if (handler != null) handler.sendEmptyMessage(101);
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        VpnStatus.logWarning(getString(R.string.low_memory));
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("::stopTunnelService");
        filter.addAction(RESTART_SERVICE_ACTION);

        LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, filter);

        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        // A start-tunnel action only registers the receiver and listeners and starts no worker
        // thread.
        if (intent != null && "com.welrovio.openssh:startTunnel".equals(intent.getAction())) {
            return START_NOT_STICKY;
        }

        if (intent != null && "::stopTunnelService".equals(intent.getAction())) {
            this.scheduleStop();
            return START_NOT_STICKY;
        }

        // Log clearing defaults to on when the preference has never been written.
        final SharedPreferences prefs = getSharedPreferences(PrefsUtil.getPrefsName(this), 0);
        if (prefs.getBoolean("autoClearLogs", true)) VpnStatus.clearLog();
        showNotification(VpnStatus.getLastStatusMessage(this), null, "openvpn_newstat", 0, ConnectionLevel.LEVEL_START, null);

        new Thread(new ServiceRunnable(this, 0)).start();

        // START_STICKY lets the system restart the service with a null intent, which skips both
        // action checks and starts a new worker.
        return START_STICKY;
    }

    @Override
    public final void logMessage(String msg) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.mainHandler = new Handler(this.getMainLooper());
        this.connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The default-network callback exists only on Android N and later, so onDestroy
            // unregisters it under the same version check.
            this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
        }
        this.settings = MMKV.mmkvWithID("SETTING");
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        VpnStatus.logInfo(getString(R.string.task_removed_message));
    }
}
