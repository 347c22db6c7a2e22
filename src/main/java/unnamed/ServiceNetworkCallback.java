/*
 * Network callback that makes OpenSSHService re-check its network state whenever a network becomes
 * available or is lost. Both events lead to the same updateNetworkStatus call.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import com.welrovio.openssh.OpenSSHService;

public final class ServiceNetworkCallback extends ConnectivityManager.NetworkCallback {
   public final OpenSSHService service;

   public ServiceNetworkCallback(OpenSSHService service) {
      this.service = service;
   }

   @Override
   public final void onAvailable(Network network) {
      this.service.updateNetworkStatus();
   }

   @Override
   public final void onLost(Network network) {
      this.service.updateNetworkStatus();
   }
}
