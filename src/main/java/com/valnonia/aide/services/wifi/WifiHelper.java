package com.valnonia.aide.services.wifi;

import android.content.Context;

import com.valnonia.aide.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiHelper {

    public static final int BROADCAST_SIZE = 1024;
    public static final int INT_SIZE = 4;
    /**
     * Room left after four 4-byte ints: 1024 - 16 = 1008 bytes.
     */
    public static final int PACKET_DATA_SIZE = BROADCAST_SIZE - INT_SIZE - INT_SIZE - INT_SIZE - INT_SIZE;

    public static final String MULTICAST_ADDRESS = "235.1.1.1";

    /**
     * System property with this phone's own address in the loopback range, e.g. 127.0.0.2. When it
     * is set, the sockets bind to it (the scanner's keeps the group port on all addresses) and
     * multicast is sent and joined on the loopback interface, so that two phones run on one
     * machine; when it is unset, nothing changes.
     */
    public static final String LOCAL_ADDRESS_PROPERTY = "aide.wifi.address";

    private static final Pattern FULL_ADDRESS_PATTERN =
            Pattern.compile("^.*?((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})).*?$");

    /**
     * Each packet is zero-padded to exactly 1024 bytes and addressed to the multicast group on UDP
     * port 39876. Data longer than 1024 bytes makes arraycopy throw.
     */
    public static DatagramPacket createPacket(Context context, byte[] data) throws IOException {
        byte[] wholeData = new byte[BROADCAST_SIZE];
        Arrays.fill(wholeData, (byte) 0);
        System.arraycopy(data, 0, wholeData, 0, data.length);
        return new DatagramPacket(wholeData, wholeData.length, InetAddress.getByName
                (MULTICAST_ADDRESS), Config.BROADCAST_PORT);
    }

    /**
     * The address set by LOCAL_ADDRESS_PROPERTY, or null when it is unset.
     */
    public static InetAddress getLocalAddress() throws IOException {
        String address = System.getProperty(LOCAL_ADDRESS_PROPERTY);
        return address == null ? null : InetAddress.getByName(address);
    }

    /**
     * The loopback interface when LOCAL_ADDRESS_PROPERTY is set, or null.
     */
    public static NetworkInterface getLocalInterface() throws IOException {
        return getLocalAddress() == null ? null
                : NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
    }

    /**
     * Returns the first dotted four-number group in the text, or null if there is none. The octets
     * are not range-checked.
     */
    public static String extractIp(String fullAddress) {
        Matcher m = FULL_ADDRESS_PATTERN.matcher(fullAddress);
        return m.find() ? m.group(1) : null;
    }
}
