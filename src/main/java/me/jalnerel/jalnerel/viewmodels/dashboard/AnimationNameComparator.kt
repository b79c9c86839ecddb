/*
 * Sorts Ordered items by animation name; both arguments must be Animation instances, or the casts
 * throw.
 */
package me.jalnerel.jalnerel.viewmodels.dashboard

import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.utils.Ordered

class AnimationNameComparator : Comparator<Ordered> {
    override fun compare(o1: Ordered, o2: Ordered): Int {
        return compareValues((o1 as Animation).name, (o2 as Animation).name)
    }
}
