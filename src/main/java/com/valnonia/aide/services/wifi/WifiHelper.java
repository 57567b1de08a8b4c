package com.valnonia.aide.services.wifi;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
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
                (MULTICAST_ADDRESS), 39876);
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
