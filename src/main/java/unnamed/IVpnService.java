package unnamed;

import android.os.RemoteException;

/** What the bound OpenVPN service offers its clients. */
public interface IVpnService {
    /** Stops the running VPN; true when one was stopped. */
    boolean stopVpn(boolean replaceConnection) throws RemoteException;
}
