/*
 * Wraps a connectivity manager and turns network capabilities into transport names.
 */
package network

import android.net.NetworkCapabilities

class NetworkInfo(val connectivityManager: Any?) {

    companion object {
        // The network's transports by name; "none" without capabilities.
        fun capabilityTypes(caps: NetworkCapabilities?): List<String> {
            if (caps == null) {
                return listOf("none")
            }
            // Transports are checked in a fixed order, so a Wi-Fi network over a VPN yields [wifi,
            // vpn], and every matching transport appears.
            val types = ArrayList<String>()
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth")
            // Capabilities that have none of the five transports yield [other], so a non-null
            // input never gives an empty list.
            if (types.isEmpty()) types.add("other")
            return types
        }
    }
}
