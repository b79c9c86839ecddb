package me.jalnerel.jalnerel.utilities

import android.content.Context
import android.net.wifi.WifiManager
import me.jalnerel.jalnerel.JalnerelLog

object ConnectionUtils {

        private const val TAG = "ConnectionUtils"

        fun isWifiConnected(context: Context): Boolean {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // Disabled Wi-Fi returns false without reading connection info.
            if (wifiManager.isWifiEnabled) {
                var wifiInfo = wifiManager.getConnectionInfo()

                JalnerelLog.d(TAG, "Here is the linkspeed " + wifiInfo.linkSpeed.toString())
                //treat as not connected when there is neither a network id nor a link speed
                if (wifiInfo.getNetworkId() == -1 && wifiInfo.getLinkSpeed() <= 0) {
                    JalnerelLog.d(TAG, "Not connected")
                    return false
                } else {
                    JalnerelLog.d(TAG, "Connected")
                    return true
                }
            } else {
                //wifi is disabled on the phone
                JalnerelLog.d(TAG, "Not connected")
                return false
            }
        }
}
