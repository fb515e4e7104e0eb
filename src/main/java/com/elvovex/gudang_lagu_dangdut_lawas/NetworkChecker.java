package com.elvovex.gudang_lagu_dangdut_lawas;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network to download from.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    /** True when a network interface other than the loopback one is up. */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface that is up counts, whether or not it reaches the internet. An
                // error reading the list gives false.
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
