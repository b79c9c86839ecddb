/*
 * Value formats that a TlvType declares for its payload.
 */
package me.jalnerel.jalnerel.homekitclient.tlv;

public enum TlvValueFormat {
    BYTES,
    INTEGER,
    UTF8,
    NULL
}
