/*
 * Reports connectivity by walking the device's network interfaces and answering true at the first
 * one that is up and not loopback.
 */
package com.valralin.mbts;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Tells whether any network interface other than loopback is up. */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which is
            // treated like an empty list.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // Also reached when the interfaces cannot be listed, so a SocketException reads as "not
        // connected".
        return false;
    }
}
