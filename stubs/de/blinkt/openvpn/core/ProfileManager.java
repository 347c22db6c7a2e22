// Stand-in for the OpenVPN engine's (de.blinkt.openvpn, not served) profile store: profiles are
// kept in memory, their ids in the preferences "VPNList".
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    /** The temporary profile of the next connection. */
    public static VpnProfile tmpprofile;
    public static VpnProfile lastConnected;
    private static final Map<String, VpnProfile> profiles = new HashMap<>();

    /** Stores a profile. */
    public static void saveProfile(Context context, VpnProfile profile) {
        profiles.put(profile.mUuid.toString(), profile);
    }

    public static VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    /** Marks the connected profile as disconnected. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        lastConnected = null;
    }

    public static void saveProfileList(Context context) {
        context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit()
                .putStringSet("vpnlist", new java.util.HashSet<>(profiles.keySet())).apply();
    }
}
