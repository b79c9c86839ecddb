/*
 * Click handler that closes the current popup, shows an updating popup and then starts the legacy
 * rhythm mode update. ShowEnableRemoteCallback hides the overlay again when the update finishes.
 */
package me.jalnerel.jalnerel.devicesetting.activities

import android.view.View

internal class ShowEnableRemoteClickListener(internal val activity: DeviceSettingActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.hidePopupOverlay()
        activity.showUpdatingRhythmModePopUp()
        activity.updateRhythmLegacyMode(ShowEnableRemoteCallback(this))
    }
}
