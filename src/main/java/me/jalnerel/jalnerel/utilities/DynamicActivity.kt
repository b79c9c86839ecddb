/*
 * Declares a read-only class name for implementing types.
 */
package me.jalnerel.jalnerel.utilities

interface DynamicActivity {
    val className: String
}
