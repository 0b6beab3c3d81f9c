/*
 * Reads the hardware addresses of this machine's network interfaces. getIds collects every usable
 * one as text, and getId takes the first and turns a failure into null.
 */
package com.app.core.block;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This machine's id: the hardware address of its first network interface that has one, as 12 hex
 * digits; null when there is none.
 */
public final class SystemInfo {
    private SystemInfo() {
    }

    public static String getId() {
        try {
            Vector ids = getIds();
            // The first one in the order NetworkInterface enumerates the interfaces; an empty list
            // gives null.
            return ids.isEmpty() ? null : (String) ids.firstElement();
        } catch (SocketException e) {
        }
        return null;
    }

    /**
     * The non-zero 6-byte hardware addresses of this machine's network interfaces, as 12 hex digits.
     */
    public static Vector getIds() throws SocketException {
        Vector ids = new Vector();
        for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
            byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
            if (mac != null && mac.length == 6 && new BigInteger(1, mac).signum() != 0) {
                // Unsigned and zero-padded: bytes 00 1a 2b 3c 4d 5e give 001a2b3c4d5e.
                ids.add(String.format("%012x", new BigInteger(1, mac)));
            }
        }
        return ids;
    }
}
