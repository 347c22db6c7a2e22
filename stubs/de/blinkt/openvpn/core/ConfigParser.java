// Stand-in for the OpenVPN engine's (de.blinkt.openvpn, not served) config parser: reads the
// directives of an .ovpn text and builds a VpnProfile from those the app writes.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<List<String>>> options = new HashMap<>();
    private final StringBuilder text = new StringBuilder();

    /** Parses the config text; inline blocks such as &lt;ca&gt;...&lt;/ca&gt; become one option. */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            text.append(line).append('\n');
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                String inner;
                while ((inner = br.readLine()) != null && !inner.trim().equals("</" + tag + ">")) {
                    text.append(inner).append('\n');
                    block.append(inner).append('\n');
                }
                if (inner == null) throw new ConfigParseError("No closing tag for <" + tag + ">");
                text.append(inner).append('\n');
                add(Arrays.asList(tag, block.toString()));
            } else {
                // Arguments are split on whitespace only, so quoted or backslash-escaped values
                // break apart in this stub, unlike the real parser, which honours quotes.
                add(Arrays.asList(line.split("\\s+")));
            }
        }
    }

    private void add(List<String> args) {
        List<List<String>> list = options.get(args.get(0));
        if (list == null) options.put(args.get(0), list = new ArrayList<>());
        list.add(args);
    }

    private List<String> last(String name) {
        List<List<String>> list = options.get(name);
        return list == null ? null : list.get(list.size() - 1);
    }

    private static int port(String value) throws ConfigParseError {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Invalid port: " + value);
        }
    }

    /** Builds the profile from the parsed options. */
    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile();
        profile.config = text.toString();
        List<String> port = last("port");
        if (port != null && port.size() > 1) profile.serverPort = port(port.get(1));
        List<String> proto = last("proto");
        if (proto != null && proto.size() > 1) profile.useUdp = proto.get(1).startsWith("udp");
        List<List<String>> remotes = options.get("remote");
        if (remotes != null) {
            // Only the first remote is read here, whereas the real parser keeps each remote line
            // as its own connection entry.
            List<String> remote = remotes.get(0);
            if (remote.size() < 2) throw new ConfigParseError("remote without a server");
            profile.serverName = remote.get(1);
            if (remote.size() > 2) profile.serverPort = port(remote.get(2));
            if (remote.size() > 3) profile.useUdp = remote.get(3).startsWith("udp");
        }
        profile.authUserPass = options.containsKey("auth-user-pass");
        List<String> proxy = last("http-proxy");
        if (proxy != null && proxy.size() > 2) {
            profile.proxyHost = proxy.get(1);
            profile.proxyPort = port(proxy.get(2));
        }
        return profile;
    }
}
