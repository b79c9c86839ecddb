/*
 * Maps an accessory list to whether it holds at least one entry, so an empty list gives false.
 */
package me.jalnerel.jalnerel.viewmodels

import androidx.arch.core.util.Function
import me.jalnerel.jalnerel.models.Accessory

internal class EssentialsNotEmptyFunction : Function<List<Accessory>, Boolean> {
    override fun apply(input: List<Accessory>): Boolean {
        return input.isNotEmpty()
    }
}
