package com.app.core.block;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * This machine's id: the hardware address of its first network interface that has one, as 12 hex
 * digits; null when there is none.
 */
public final class SystemInfo {
    private SystemInfo() {
    }

    public static String getId() {
        try {
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
                if (mac != null && mac.length == 6 && new BigInteger(1, mac).signum() != 0) {
                    return String.format("%012x", new BigInteger(1, mac));
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }
}
