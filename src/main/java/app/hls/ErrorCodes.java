/*
 * Maps the SDK's numeric player error codes to short English messages. Codes in the same hundred
 * cover related failures, for example 51xx network requests and 61xx DRM; each code has a fixed
 * message, and an unknown code still yields a readable string.
 */
package app.hls;

/**
 * Short messages for the player's error codes, as the code that raises each one describes it.
 */
public final class ErrorCodes {
    private ErrorCodes() {
    }

    /**
     * The lookup is a fixed switch with no side effects, so it is safe to call from any thread.
     */
    public static String getMessage(int code) {
        switch (code) {
            case 1202: return "ADB debugging detected";
            case 1203: return "ExoPlayer dependency not found";
            case 1220: return "No supported playback format";
            case 1250: return "DRM session error";
            case 1251: return "DRM scheme not supported";
            case 1252: return "Device attestation unavailable";
            case 1253: return "Device not provisioned for DRM";
            case 2005: return "License request rejected";
            case 3100: return "Could not parse media metadata";
            case 3101: return "Could not parse offline metadata";
            case 3102: return "Invalid format list in metadata";
            case 4101: return "Invalid playback info";
            case 4102: return "No offline metadata for this media";
            case 5110: return "Media source error";
            case 5112: return "Media segment request failed (4xx)";
            case 5113: return "Media segment request failed (5xx)";
            case 5114: return "Media segment request failed";
            case 5120: return "Metadata request failed";
            case 5122: return "Metadata request failed (4xx)";
            case 5123: return "Metadata request failed (5xx)";
            case 5124: return "Could not connect to metadata server";
            case 5125: return "Could not read offline metadata";
            case 5130: return "Manifest request failed";
            case 5132: return "Manifest request failed (4xx)";
            case 5133: return "Manifest request failed (5xx)";
            case 5150: return "License request failed";
            case 5151: return "License request network error";
            case 5152: return "License server error (5xx)";
            case 5153: return "License request failed with HTTP error";
            case 5160: return "Offline media source error";
            case 5161: return "Offline media file not found";
            case 6101: return "Unexpected playback error";
            case 6102: return "Offline license keys not found";
            case 6120: return "Renderer error";
            case 6121: return "Video surface error";
            case 6122: return "Decoder initialization failed";
            case 6130: return "Could not parse media";
            case 6151: return "DRM not supported";
            case 6155: return "DRM in illegal state";
            case 6156: return "MediaDrm state error";
            case 6157: return "MediaDrm was reset";
            case 6161: return "DRM resource busy";
            case 6163: return "MediaCrypto error";
            case 6164: return "Denied by provisioning server";
            case 6166: return "Failed to get key request";
            case 6172: return "Failed to handle key response";
            case 6176: return "Failed to get provision request";
            case 6177: return "Provisioning request failed";
            case 6178: return "Provisioning request rejected (4xx)";
            case 6179: return "Provisioning server error (5xx)";
            case 6181: return "Failed to handle provision response";
            case 6186: return "Failed to restore keys";
            case 6187: return "License keys expired";
            case 6190: return "Decryption key not found";
            case 6191: return "Decryption key expired";
            case 6192: return "Decryption resource busy";
            case 6193: return "Insufficient output protection";
            case 6194: return "DRM session not opened";
            case 6196: return "Decryption error";
            case 6197: return "Provisioning request failed with HTTP error";
            case 6198: return "Provisioning request network error";
            // An unlisted code is echoed, e.g. 9999 gives "Error 9999".
            default: return "Error " + code;
        }
    }
}
