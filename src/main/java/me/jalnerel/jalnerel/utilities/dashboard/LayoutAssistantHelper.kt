/*
 * Holds two string key constants, each equal to its own name.
 */
package me.jalnerel.jalnerel.utilities.dashboard

class LayoutAssistantHelper {
    companion object {
        const val PRODUCT_TYPE_SELECTED = "PRODUCT_TYPE_SELECTED"
        const val LAUNCH_AS_HELPER_TOOL = "LAUNCH_AS_HELPER_TOOL"
    }
}
