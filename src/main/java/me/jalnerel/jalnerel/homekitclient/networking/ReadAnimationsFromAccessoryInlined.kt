package me.jalnerel.jalnerel.homekitclient.networking

import kotlin.jvm.internal.Ref

import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AnimationDAO

internal class ReadAnimationsFromAccessoryInlined (
								   private val controller: WriteController,
								   private val accessory: Ref.ObjectRef<Accessory>,
								   private val accessoryUuid: String,
								   private val animationJsonString: Ref.ObjectRef<String>) {

	/**
	 * The holders are read at call time, so values set on them after construction are the ones
	 * used. Parsing finishes before conversion starts.
	 */
	suspend fun readAnimations() {
		AnimationDAO.parseAnimationString(animationJsonString.element, accessoryUuid)
		controller.convertRgbToApproximateCct(accessory.element, callback = ReadAnimationsFromAccessoryCallback)
	}
}
