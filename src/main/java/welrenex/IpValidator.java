package welrenex;

import java.util.regex.Pattern;

/**
 * Tells a dotted IPv4 address from anything else.
 */
public final class IpValidator {

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean isValid(String address) {
        return address != null && IPV4.matcher(address).matches();
    }
}
