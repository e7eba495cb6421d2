package com.dormevan.songs.lasthits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Tells whether a network is up: some network interface other than the loopback one is up.
     * This says nothing about whether a given server can be reached.
     *
     * @return true when a network is up; false when none is or the interfaces can't be read.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // null when the system reports no interface at all.
            if (interfaces == null) {
                return false;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
