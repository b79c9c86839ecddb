/*
 * Carries one Gson-mapped flag, read from the JSON key isUsingThread.
 */
package me.jalnerel.jalnerel.models

import com.google.gson.annotations.SerializedName

data class DeviceConnectionState(@SerializedName("isUsingThread") val isUsingThread: Boolean)
