/*
 * Answers whether any network interface other than loopback is up. This is a local check and says
 * nothing about whether a given server can be reached.
 */
package com.fendarix.yassinodev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker {

    /** True when a network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when there are no interfaces, which counts as no
            // network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is also reported as no network.
            e.printStackTrace();
        }
        return false;
    }
}
