/*
 * Binder stub subclass that only holds the OpenSSHService it was created for.
 */
package unnamed;

import com.welrovio.openssh.OpenSSHService;
import com.welrovio.openssh.aidl.IOpenSSHServiceInternalStub;

public final class OpenSSHBinder extends IOpenSSHServiceInternalStub {
   public final OpenSSHService service;

   public OpenSSHBinder(OpenSSHService service) {
      this.service = service;
   }
}
