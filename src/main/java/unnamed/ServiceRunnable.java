/*
 * A Runnable for OpenSSHService whose mode picks one of three actions. Mode 0 starts the SSH
 * tunnel thread and logs the start. Mode 1 reapplies the pinger, timer and tether settings through
 * ServiceConfigurator. Any other mode stops the service and tells VpnStatus.
 */
package unnamed;

import android.os.BaseBundle;

import com.welrovio.common.DataHolder;
import com.welrovio.common.util.CoreAppUtil;
import com.welrovio.common.vpnstatus.VpnStatus;
import com.welrovio.openssh.OpenSSHService;
import com.welrovio.openssh.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ServiceRunnable implements Runnable {
   public final OpenSSHService service;
   public final int mode;

   public ServiceRunnable(OpenSSHService service, int mode) {
      this.mode = mode;
      this.service = service;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0: {
         OpenSSHService service = this.service;
         // The whole start sequence runs while holding the service's monitor, so the tunnel fields
         // are assigned under that lock.
         synchronized(service) {
            VpnStatus.updateState("STARTING", service.getString(R.string.state_starting));
            service.updateNetworkStatus();
            VpnStatus.logInfo(String.format(service.getString(R.string.local_ip_info), service.getLocalIpAddress()));
            // The callback is attached before the thread starts, so it is already in place when
            // the tunnel begins running.
            try {
               (service.tunnel = new SshTunnelThread(service)).callback = new ResultCallback(13, service);
               (service.tunnelThread = new Thread(service.tunnel)).start();
               if (service.settings.getBoolean("useImport", false)) {
                  long importValidity = service.settings.getLong(0L, "importValidity");
                  // The validity is logged only when it is positive, formatted as a local date
                  // from epoch milliseconds.
                  if (importValidity > 0L) {
                     Format format = new SimpleDateFormat("EEE MMM dd, yyyy hh:mm a", Locale.ENGLISH);
                     VpnStatus.logInfo(String.format(service.getString(2131886768), format.format(Long.valueOf(importValidity))));
                  }
               }

               if (service.settings.getBoolean("cpuWakeLock", false)) {
                  CoreAppUtil.setWakeLock(service, true);
                  VpnStatus.logInfo(service.getString(R.string.wakelock_acquired));
               }
            } catch (Exception e) {
               VpnStatus.logException(e);
               service.scheduleStop();
            }
         }

         return;
      }
      case 1: {
         String restartAction = OpenSSHService.RESTART_SERVICE_ACTION;
         OpenSSHService service = this.service;
         BaseBundle bundle = DataHolder.bundle;
         // Pinger and timer default to on and come from the shared DataHolder bundle; tethering
         // defaults to off and comes from the service's own settings.
         ServiceConfigurator.configure(service, bundle.getBoolean("enablePinger", true), bundle.getBoolean("enableTimer", true),
               service.settings.getBoolean("enableTether", false));
         return;
      }
      // Every mode other than 0 and 1 ends here: it drops the foreground notification, stops the
      // service, then detaches it from VpnStatus and reports the stop.
      default: {
         String restartAction = OpenSSHService.RESTART_SERVICE_ACTION;
         OpenSSHService service = this.service;
         service.stopForeground(true);
         service.stopSelf();
         VpnStatus.detachService(service);
         VpnStatus.notifyStopped(service);
         return;
      }
      }
   }
}
