/*
 * Turns the int address that WifiManager gives for the current connection into dotted text, with
 * an empty string when there is no connection info or no address.
 */
package com.dalratix.avsetupguide.plugin;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the IPv4 address of the current Wi-Fi connection.
 */
class WifiAddressReader {

    /**
     * Returns the dotted address, or "" when the Wi-Fi has no address.
     */
    public String getIpAddress( WifiManager wifiManager ) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // A null WifiInfo counts as address 0.
        int ip = ( info != null ) ? info.getIpAddress() : 0;
        if ( ip == 0 ) {
            return "";
        }
        // The lowest byte holds the first part of the address.
        return ( ip & 0xff ) + "." + ( ( ip >> 8 ) & 0xff ) + "."
            + ( ( ip >> 16 ) & 0xff ) + "." + ( ( ip >>> 24 ) & 0xff );
    }
}
