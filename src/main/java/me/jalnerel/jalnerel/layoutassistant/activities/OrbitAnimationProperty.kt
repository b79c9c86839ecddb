/*
 * Exposes the activity's orbitAnimation as a mutable property reference bound to one activity
 * instance; get and set cast the stored receiver back to the activity and access the animator.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import android.animation.ObjectAnimator

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class OrbitAnimationProperty(activity: SceneformArCoreActivity) : MutablePropertyReference0Impl(
        activity,
        SceneformArCoreActivity::class.java,
        "orbitAnimation",
        "getOrbitAnimation()Landroid/animation/ObjectAnimator;",
        0
) {
    override fun get() = (receiver as SceneformArCoreActivity).orbitAnimation

    /**
     * The unchecked cast throws if the value is null or not an ObjectAnimator.
     */
    override fun set(value: Any?) {
        (receiver as SceneformArCoreActivity).orbitAnimation = value as ObjectAnimator
    }
}
