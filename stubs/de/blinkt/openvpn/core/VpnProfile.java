// Stand-in for the OpenVPN engine's (de.blinkt.openvpn, not served) profile, made by ConfigParser.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class VpnProfile {
    /** Name, user name, password. */
    public String mName, mUsername, mPassword;
    /** Profile tag. */
    public String mProfileTag;
    /** Route of the server itself, "address/32". */
    public String mServerRoute;
    /** Apps for the app filter; mAllowedAppsVpnAreDisallowed: they are the disallowed ones (else the only allowed ones). */
    public Set<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    /** Temporary profile, not kept in the profile list. */
    public boolean mTemporaryProfile;
    public UUID mUuid = UUID.randomUUID();

    /** From the config: remote, port, proto udp, auth-user-pass, http-proxy, the whole text. */
    public String serverName;
    public int serverPort = 1194;
    public boolean useUdp;
    public boolean authUserPass;
    public String proxyHost;
    public int proxyPort;
    public String config;

    /** Checks the profile: R.string.no_error_found when it can connect. */
    public int checkProfile(Context context) {
        if (serverName == null || serverName.isEmpty()) return com.bd.rstun.R.string.openvpn_no_remote;
        if (serverPort <= 0 || serverPort > 65535) return com.bd.rstun.R.string.openvpn_bad_port;
        return com.bd.rstun.R.string.no_error_found;
    }
}
