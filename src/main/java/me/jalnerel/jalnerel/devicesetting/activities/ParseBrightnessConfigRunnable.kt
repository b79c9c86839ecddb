/*
 * Reads the new brightness config string from the intent, logs it, and passes it to the activity's
 * parseBrightnessSensor; UpdateReceiver runs this on the UI thread.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import android.content.Intent

import me.jalnerel.jalnerel.JalnerelLog

internal class ParseBrightnessConfigRunnable(private val receiver: UpdateReceiver, private val intent: Intent) :Runnable {
    override fun run() {
        val data = intent.getStringExtra("me.jalnerel.jalnerel.ACCESSORY_NEW_BRIGHTNESS_CONFIG_DATA")
        JalnerelLog.d("DeviceSetting", "new brightness config data $data")
        // A missing extra is still logged, as null, but nothing is parsed.
        if (data != null)
            receiver.activity.parseBrightnessSensor(data)
    }
}
