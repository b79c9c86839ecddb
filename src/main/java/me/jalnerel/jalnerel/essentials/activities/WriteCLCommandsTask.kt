/*
 * A callable follow-up for the circadian command writes. Invoking it logs the time, zone, location
 * and config values, then writes the auto-CCT flag as enabled for the activity's accessory.
 * Success does nothing, and failure shows the activity's toast.
 */
package me.jalnerel.jalnerel.essentials.activities

import kotlin.jvm.internal.Ref
import me.jalnerel.jalnerel.JalnerelLog

class WriteCLCommandsTask(
    private val activity: SmarterPartnerControlActivity,
    private val timeOffset: String,
    private val tzOffset: String,
    private val longlat: Ref.ObjectRef<String>,
    private val configTLV: String
) : () -> Unit {
    override fun invoke() {
        JalnerelLog.d(
            "SMEssentialsControl",
            "Wrote: $timeOffset"
        )
        JalnerelLog.d(
            "SMEssentialsControl",
            "Wrote: $tzOffset"
        )
        // longlat is read through its element at call time, so the log shows whatever value the
        // ref holds then, not its value at construction.
        JalnerelLog.d(
            "SMEssentialsControl",
            "Wrote: ${longlat.element}"
        )
        JalnerelLog.d(
            "SMEssentialsControl",
            "Wrote config to device: $configTLV"
        )
        activity.writeController.writeAutoCCTEnabled(
            activity.vm.accessory,
            true,
            {
                //nothing to do
            },
            {
                activity.failedWrite()
            })
    }
}
