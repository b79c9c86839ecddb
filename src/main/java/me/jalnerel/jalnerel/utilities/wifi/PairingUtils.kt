/*
 * Joins a hub code's first eight characters as groups of 3, 2 and 3 separated by hyphens; input
 * shorter than eight throws.
 */
package me.jalnerel.jalnerel.utilities.wifi

class PairingUtils {

    companion object {

        fun formatHubCode(hubCode: String): String {
            return "${hubCode.substring(0, 3)}-${hubCode.substring(3, 5)}-${hubCode.substring(5, 8)}"
        }
    }
}
