package unnamed;

import com.welrovio.common.vpnstatus.VpnStatus;
import com.welrovio.openssh.OpenSSHService;

public final class ResultCallback {
   public final int index;
   public final Object target;

   public ResultCallback(int index, Object target) {
      this.index = index;
      this.target = target;
   }

   // Index 13: the SSH tunnel ended on its own (lost connection or error); the service stops.
   public final void onResult(String message) {
      if (this.index != 13) return;
      VpnStatus.logInfo(message);
      ((OpenSSHService) this.target).scheduleStop();
   }
}
