/*
 * Maps characteristic formats to their text names and sorts raw format strings into integer or
 * byte-array kinds.
 */
package me.jalnerel.jalnerel.models

enum class CharacteristicFormat(val format: String) {
    BOOL("bool"),
    UINT8("uint8"),
    UINT16("uint16"),
    UINT32("uint32"),
    UINT64("uint64"),
    INT8("int8"),
    INT16("int16"),
    INT("int"),
    FLOAT("float"),
    STRING("string"),
    TLV8("tlv8"),
    DATA("data");

    fun getName(): String {
        return format
    }

    companion object {
        @JvmStatic
        fun isLongFormat(format: String?): Boolean {
            // This is a substring test, so any name containing "int", such as "uint16" or "int8",
            // matches, and a null format throws.
            return format!!.contains(INT.format)
        }

        @JvmStatic
        fun isByteArrayFormat(format: String?): Boolean {
            return format == DATA.format || format == TLV8.format
        }
    }
}
