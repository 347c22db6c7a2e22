/*
 * Relays tunnel-service broadcasts to an OpenSSHService held as an untyped target, acting only
 * when index is 3: a stop action schedules a stop, and a restart action stops the tunnel and
 * starts ServiceRunnable task 0 on a new thread.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovio.openssh.OpenSSHService;

public final class StatusReceiver extends BroadcastReceiver {
   public final int index;
   public final Object target;

   public StatusReceiver(int index, Object target) {
      this.index = index;
      this.target = target;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      // Every other index ignores all broadcasts; for 3 the target must be an OpenSSHService or
      // the cast fails.
      if (this.index != 3) return;
      OpenSSHService service = (OpenSSHService) this.target;
      String action = intent.getAction();
      if ("::stopTunnelService".equals(action)) {
         service.scheduleStop();
      } else if (OpenSSHService.RESTART_SERVICE_ACTION.equals(action)) {
         // Stopping runs here on the broadcast thread, and the next step runs on its own thread,
         // so onReceive does not wait for it.
         service.stopTunnel();
         new Thread(new ServiceRunnable(service, 0)).start();
      }
   }
}
