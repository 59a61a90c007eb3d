/*
 * Holds the multicast socket and group address filled in by openSocket; either may stay null.
 */
package com.dalratix.avsetupguide.plugin;

import java.net.InetAddress;
import java.net.MulticastSocket;

class SsdpSocket {
    MulticastSocket socket = null;
    InetAddress     group  = null;
    public SsdpSocket() {
    }
}
