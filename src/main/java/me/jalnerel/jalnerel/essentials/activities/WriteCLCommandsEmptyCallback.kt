/*
 * A no-argument callback that does nothing when called.
 */
package me.jalnerel.jalnerel.essentials.activities

internal object WriteCLCommandsEmptyCallback: () -> Unit {
    override fun invoke() {
    }
}
