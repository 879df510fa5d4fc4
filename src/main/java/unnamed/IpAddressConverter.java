/*
 * A static helper that turns an address's raw bytes into an unsigned number.
 */
package unnamed;

import java.net.InetAddress;

public class IpAddressConverter {

    private IpAddressConverter() {
    }

    /**
     * The address as a number, its bytes read big-endian (IPv4: 0 to 2^32-1).
     */
    public static long ipToLong(InetAddress address) {
        long result = 0;
        for (byte b : address.getAddress()) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }
}
