/*
 * Adapts a two-argument (T, T) -> Int function into a java.util.Comparator.
 */
package me.jalnerel.jalnerel.scenecreator.adapters

import java.util.Comparator

internal class FunctionComparator<T>(
    private val function: (T, T) -> Int
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = function(o1, o2)
}
