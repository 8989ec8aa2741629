/*
 * Checks getLocalIpAddressV4 against the JVM's own interface list: the result must be the first
 * site-local IPv4 address (10/8, 172.16/12 or 192.168/16) in enumeration order, or null when there
 * is none.
 */
package de.galvefen.mps1001remote

import java.net.Inet4Address
import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Test

class LocalAddressTest {
    @Test
    fun localIpAddressIsThisMachinesFirstSiteLocalIpv4AddressOrNull() {
        val siteLocal = NetworkInterface.networkInterfaces().toList()
            .flatMap { it.inetAddresses().toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
        assertEquals(siteLocal?.hostAddress, getLocalIpAddressV4())
    }
}
