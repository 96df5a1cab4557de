package welrenex;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's IPv4 address, read from its network interfaces; "" when it has none.
 */
public final class IpAddressHelper {

    private static final Logger log = LoggerFactory.getLogger(IpAddressHelper.class);
    private static volatile String address = "";

    public static String getIpAddress() {
        return address;
    }

    /**
     * Reads the address again when forced or when none is known yet.
     */
    public static void refresh(boolean force) {
        if (!force && !address.isEmpty()) {
            return;
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        address = inetAddress.getHostAddress();
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            log.error("ERROR reading network interfaces", e);
        }
    }
}
