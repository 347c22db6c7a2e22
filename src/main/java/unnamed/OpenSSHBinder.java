package unnamed;

import com.welrovio.openssh.OpenSSHService;
import com.welrovio.openssh.aidl.IOpenSSHServiceInternal$Stub;

public final class OpenSSHBinder extends IOpenSSHServiceInternal$Stub {
   public final OpenSSHService service;

   public OpenSSHBinder(OpenSSHService service) {
      this.service = service;
   }
}
