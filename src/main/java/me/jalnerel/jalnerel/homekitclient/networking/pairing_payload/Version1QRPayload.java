/*
 * Reads a setup payload from a web-style setup URI. The si, mc and pc query parameters give the
 * setup id, unique id and pairing code. The accessory type comes from the characters that follow
 * the setup path.
 */
package me.jalnerel.jalnerel.homekitclient.networking.pairing_payload;

import android.net.Uri;

import me.jalnerel.jalnerel.models.Accessory.TYPE;

public class Version1QRPayload extends PairingPayload {
    private String setupId;
    private String uniqueId;
    private String pairingCode;
    private TYPE accessoryType;

    /**
     * Returns null unless the URI contains the setup path. A payload with missing parameters is
     * still returned, so callers should check isValid.
     */
    public static Version1QRPayload BuildFromUri(String uri) {
        if (uri != null && uri.contains("jalnerel.me/app/setup")) {
            return new Version1QRPayload(uri);
        } else {
            return null;
        }
    }

    Version1QRPayload(String uri) {
        Uri parsedUri = Uri.parse(uri);
        setupId = parsedUri.getQueryParameter("si");
        if (parsedUri.getQueryParameter("mc") != null) {
            // Drops the first two characters of mc; a value shorter than two characters throws
            // StringIndexOutOfBoundsException.
            uniqueId = parsedUri.getQueryParameter("mc").substring(2);
        }
        pairingCode = parsedUri.getQueryParameter("pc");
        accessoryType = extractAccessoryTypeFromUri(uri);
    }

    /**
     * All three query values must be present and non-empty.
     */
    public boolean isValid() {
        if (setupId == null || setupId.isEmpty() ||
                uniqueId == null || uniqueId.isEmpty() ||
                pairingCode == null || pairingCode.isEmpty()) return false;
        return true;
    }

    public TYPE accessoryType() {
        return accessoryType;
    }

    public String pairingCode() {
        return pairingCode;
    }

    public String setupId() {
        return setupId;
    }
    public String uniqueId() {
        return uniqueId;
    }

    /**
     * The two characters after the path choose the type. For example, ".../setup/29..." gives
     * CANVAS, and any unlisted code keeps INCOMPATIBLE_DEVICE.
     */
    private TYPE extractAccessoryTypeFromUri(String uri) {
        String key = "jalnerel.me/app/setup/";
        TYPE type = TYPE.INCOMPATIBLE_DEVICE;
        if (uri != null && !uri.isEmpty() && uri.toLowerCase().contains(key.toLowerCase())) {

            int idx = uri.indexOf(key);
            // Needs at least two characters after the path, and the second substring needs three;
            // fewer characters throw.
            String code = uri.substring(idx + key.length(), idx + key.length() + 2);
            switch (code) {
                case "29":
                    type = TYPE.CANVAS;
                    break;
                case "22":
                    type = TYPE.AURORA;
                    break;
                case "42":
                    type = TYPE.ULP;
                    break;
            }
            // A three-character code overrides the two-character result: "42E..." first gives ULP,
            // then ELEMENTS. Here the match ignores case.
            code = uri.substring(idx + key.length(), idx + key.length() + 3).toUpperCase();
            switch (code) {
                case "42E":
                    type = TYPE.ELEMENTS;
                    break;
            }
        }
        return type;
    }

}
