/*
 * Exposes the fragment's animationAdapter as a bound mutable property reference, so code holding
 * the reference can read or replace the adapter on that one fragment instance.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import kotlin.jvm.internal.MutablePropertyReference0Impl
import me.jalnerel.jalnerel.adapters.dashboard.DashboardAnimationAdapter

internal class AnimationAdapterRef3(fragment: AnimationSelectorFragment) : MutablePropertyReference0Impl(
    fragment, AnimationSelectorFragment::class.java, "animationAdapter", "getAnimationAdapter()Lme/jalnerel/jalnerel/adapters/dashboard/DashboardAnimationAdapter;", 0) {
    override fun get(): Any? = (this.receiver as AnimationSelectorFragment).animationAdapter
    /**
     * A null value or one that is not a DashboardAnimationAdapter makes the cast throw.
     */
    override fun set(value: Any?) { (this.receiver as AnimationSelectorFragment).animationAdapter = value as DashboardAnimationAdapter }
}
