/*
 * Exposes the activity's animation field as a bound mutable property reference. Get and set read
 * and write that field on the receiver activity.
 */
package me.jalnerel.jalnerel.activities.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl

import me.jalnerel.jalnerel.models.Animation

// Mutable property reference bound to the activity's animation property
internal class AnimationProperty(activity: DashboardLPControlViewActivity) : MutablePropertyReference0Impl(
        activity, DashboardLPControlViewActivity::class.java, "animation",
        "getAnimation()Lme/jalnerel/jalnerel/models/Animation;", 0) {
    override fun get(): Any? {
        return (receiver as DashboardLPControlViewActivity).animation
    }

    /**
     * The cast to the non-null Animation type throws on null or on any other type, so nothing else
     * is stored.
     */
    override fun set(o: Any?) {
        (receiver as DashboardLPControlViewActivity).animation = o as Animation
    }
}
