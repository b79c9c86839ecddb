/*
 * Completion callback for the legacy rhythm mode update that hides the activity's popup overlay.
 */
package me.jalnerel.jalnerel.devicesetting.activities

internal class ShowEnableRemoteCallback(private val owner: ShowEnableRemoteClickListener) : () -> Unit {
    override fun invoke() {
        owner.activity.hidePopupOverlay()
    }
}
