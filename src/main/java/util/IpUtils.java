package util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class IpUtils {

    /**
     * Returns the device's first non-loopback address as text: an IPv4 address when useIPv4 is
     * true, otherwise an IPv6 address in upper case without its zone suffix. Returns "" when the
     * device has no such address or the interfaces cannot be read.
     */
    public static String getIp(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (useIPv4) {
                        if (isIPv4) {
                            // The first IPv4 address in the system's interface order wins.
                            return host;
                        }
                    } else if (!isIPv4) {
                        // A link-local address carries its zone: "fe80::1%wlan0" becomes
                        // "FE80::1".
                        int zone = host.indexOf('%');
                        return zone < 0 ? host.toUpperCase() : host.substring(0, zone).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
