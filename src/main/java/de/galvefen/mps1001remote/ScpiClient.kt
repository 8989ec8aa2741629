package de.galvefen.mps1001remote

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * Returns the first site-local IPv4 address across all interfaces, or null if none; loopback and
 * IPv6 addresses never qualify.
 */
fun getLocalIpAddressV4(): String? {
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .flatMap { intf ->
            Collections.list(intf.inetAddresses)
        }
        .firstOrNull {
            it is Inet4Address && it.isSiteLocalAddress
        }?.let {
            return it.hostAddress
        }
    return null
}
