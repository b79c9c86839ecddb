/*
 * On the UI thread, logs the new touch config payload and passes it to the touch config model if
 * that model exists. It then requests brightness sensor data.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import android.content.Intent

import me.jalnerel.jalnerel.JalnerelLog

internal class TouchConfigRunnable(private val receiver: UpdateReceiver, private val intent: Intent) :Runnable {
    override fun run() {
        val data = intent.getStringExtra("me.jalnerel.jalnerel.ACCESSORY_NEW_TOUCH_CONFIG_DATA")
        JalnerelLog.d("DeviceSetting", "new touch config data $data")
        if (data != null)
            receiver.activity.mTouchConfigModel?.parseCardViewInfo(data)
        // This runs even when the payload is missing or the model is null, so the brightness
        // request always follows a touch config broadcast.
        receiver.activity.requestBrightnessSensor(null)
    }
}
