/*
 * Success callback for the circadian command write in EssentialsControlActivity; after logging the
 * four sent values it writes auto CCT enabled as true.
 */
package me.jalnerel.jalnerel.essentials.activities

import kotlin.jvm.internal.Ref
import me.jalnerel.jalnerel.JalnerelLog

/** Logs the written CL values, then enables auto CCT on the accessory. */
internal class WriteClCommandsAction(
    internal val activity: EssentialsControlActivity,
    private val timeOffset: String,
    private val tzOffset: String,
    private val longlat: Ref.ObjectRef<String?>,
    private val configTLV: String,
) : () -> Unit {
    override fun invoke() {
        JalnerelLog.d("EssentialsControl", "Wrote: $timeOffset")
        JalnerelLog.d("EssentialsControl", "Wrote: $tzOffset")
        JalnerelLog.d("EssentialsControl", "Wrote: ${longlat.element}")
        JalnerelLog.d("EssentialsControl", "Wrote config to device: $configTLV")

        // Success goes to WriteCLCommandsEmptyCallback, and failure to
        // WriteCLCommandsFailureCallback with this action.
        activity.writeController.writeAutoCCTEnabled(
            activity.vm.accessory,
            true,
            WriteCLCommandsEmptyCallback,
            WriteCLCommandsFailureCallback(this));
    }
}
