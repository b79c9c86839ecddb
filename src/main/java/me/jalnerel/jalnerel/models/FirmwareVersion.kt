/*
 * Pairs two version string arrays with equality based on their contents.
 */
package me.jalnerel.jalnerel.models

data class FirmwareVersion (val versionOne: Array<String>, val versionTwo: Array<String>) {
    /**
     * Arrays are compared element by element, so two instances built from separate ["1","2"]
     * arrays are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FirmwareVersion

        if (!versionOne.contentEquals(other.versionOne)) return false
        if (!versionTwo.contentEquals(other.versionTwo)) return false

        return true
    }

    /**
     * Uses content hashes so that equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = versionOne.contentHashCode()
        result = 31 * result + versionTwo.contentHashCode()
        return result
    }
}
