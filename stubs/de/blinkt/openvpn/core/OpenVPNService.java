// Stand-in for the OpenVPN engine's (de.blinkt.openvpn, not served) VPN service. Bound with the
// action START_SERVICE it hands out the service interface; stopVpn reports the not-connected state and stops the
// service.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welrovio.common.vpnstatus.VpnStatus;

import unnamed.ConnectionLevel;
import unnamed.IVpnService;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder implements IVpnService {
        @Override
        public boolean stopVpn(boolean replaceConnection) {
            ProfileManager.setConntectedVpnProfileDisconnected(OpenVPNService.this);
            VpnStatus.updateState("NOPROCESS", "", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return intent != null && START_SERVICE.equals(intent.getAction()) ? binder : null;
    }
}
