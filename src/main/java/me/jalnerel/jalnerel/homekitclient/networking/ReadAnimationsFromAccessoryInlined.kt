/*
 * Parses the animation JSON for accessoryUuid, then has the controller convert the accessory's RGB
 * values to approximate CCT; readAnimations is suspend, so it must run in a coroutine.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.jvm.internal.Ref

import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AnimationDAO

internal class ReadAnimationsFromAccessoryInlined (
								   private val controller: WriteController,
								   private val accessory: Accessory,
								   private val accessoryUuid: String,
								   private val animationJsonString: String) {

	suspend fun readAnimations() {
		AnimationDAO.parseAnimationString(animationJsonString, accessoryUuid)
		controller.convertRgbToApproximateCct(accessory, callback = CctPaletteParser)
	}
}
