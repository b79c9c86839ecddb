/*
 * Creates an Essentials discovery fragment by loading its class by name and calling its
 * no-argument constructor, returning null when that fails.
 */
package me.jalnerel.jalnerel.utilities

import androidx.fragment.app.Fragment

import me.jalnerel.jalnerel.JalnerelLog

object EssentialsHelper {

    const val DISCOVERY_FRAGMENT_CLASS_NAME = "me.jalnerel.jalnerel.essentials.EssentialsDiscoveryFragment"

    //***************
    //  Fragments
    //***************
    fun instantiateDiscoveryFragmnet() = instantiateFragment(DISCOVERY_FRAGMENT_CLASS_NAME)

    private fun instantiateFragment(className: String) : Fragment? {
        return try {
            val clazz = Class.forName(className)
            clazz.newInstance() as Fragment
        } catch (e: Exception) {
            JalnerelLog.e("MYDEBUG", e.message)
            null
        }
    }
}
