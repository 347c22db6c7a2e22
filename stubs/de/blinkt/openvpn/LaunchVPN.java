// Stand-in for the OpenVPN engine's (de.blinkt.openvpn, not served) launch activity: it looks up
// the profile named by the intent, marks it connected and reports a connection's states through VpnStatus
// (connecting, then connected with the profile's name), as the engine does; no VPN is started.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import com.welrovio.common.domain.ServerType;
import com.welrovio.common.vpnstatus.VpnStatus;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnProfile;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnProfile profile = ProfileManager.get(getIntent().getStringExtra(EXTRA_KEY));
        if (profile != null) {
            ProfileManager.lastConnected = profile;
            VpnStatus.setCurrentServerType(ServerType.OpenVPN);
            VpnStatus.updateState("CONNECTING", "Connecting to " + profile.mName);
            VpnStatus.updateState("CONNECTED", profile.mName);
        }
        finish();
    }
}
