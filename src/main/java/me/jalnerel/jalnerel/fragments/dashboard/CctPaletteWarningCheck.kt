package me.jalnerel.jalnerel.fragments.dashboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Palette

/**
 * Checks the palette against the accessory via [WriteController.checkIfCctPalette].
 * When the check returns true, [onComplete] is invoked on the main thread right away;
 * otherwise the palette-mapping dialog from [Helpers.showElementsColorMappingDialog]
 * is shown on the main thread and invokes [onComplete] when done.
 */
suspend fun runCctPaletteWarningCheck(
    fragment: AnimationSelectorFragment,
    controller: WriteController,
    accessory: Accessory,
    palette: Palette,
    onComplete: () -> Unit
) {
    // Runs on the caller's dispatcher; only the callback and the dialog are moved to the main
    // thread.
    val isCct = controller.checkIfCctPalette(accessory, palette)
    if (isCct) {
        withContext(Dispatchers.Main) { onComplete() }
    } else {
        withContext(Dispatchers.Main) {
            // requireContext throws if the fragment was detached while the check ran.
            Helpers.showElementsColorMappingDialog(fragment.requireContext()) { onComplete() }
        }
    }
}
