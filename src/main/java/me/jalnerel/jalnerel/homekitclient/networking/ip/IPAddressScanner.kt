/*
 * Checks whether the device has any non-loopback IPv6 address. It walks every address of every
 * network interface, normalizes each IPv6 address and collects it in a list, then logs the list.
 * Any exception ends the scan early, and the result then reflects only the addresses gathered
 * before it.
 */
package me.jalnerel.jalnerel.homekitclient.networking.ip

import java.net.NetworkInterface
import java.util.Collections
import me.jalnerel.jalnerel.JalnerelLog

class IPAddressScanner {

    companion object {
        const val TAG = "IPAddress"
    }

    fun getLocalIpV6() : Boolean {
        val list = ArrayList<String>()
        try {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(ni.inetAddresses)) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr: String = addr.hostAddress

                        // Only IPv6 text contains ':'. For example, "fe80::1%wlan0" is IPv6 and is
                        // stored as "FE80::1".
                        val isIPv4: Boolean = sAddr.indexOf(':')<0

                        if (!isIPv4) {
                            val delim: Int = sAddr.indexOf('%') // drop ip6 zone suffix
                            list.add(
                                when (delim<0) {
                                    true ->sAddr.uppercase()
                                    false -> sAddr.substring(0, delim).uppercase()
                                }
                            )
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            JalnerelLog.e(TAG, ex.toString())
        }

        JalnerelLog.d(TAG, list.joinToString("\n"))

        // Returns true if at least one IPv6 address was collected, even if an exception cut the
        // scan short.
        return (list.size > 0)
    }
}
