/*
 * Builds a JSON string describing the Widevine MediaDrm. It starts from widevine false and returns
 * that when DRM support is reported absent or the MediaDrm cannot be created. Otherwise it sets
 * widevine true, adds vendor, version, algorithms, security level and system id, and always
 * releases the MediaDrm afterwards.
 */
package util;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import androidx.media3.common.C;

import app.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties of the Widevine CDM, for analytics.
 */
public final class CdmInfo {
    private static final CdmInfo INSTANCE = new CdmInfo();

    private CdmInfo() {
    }

    public static CdmInfo getInstance() {
        return INSTANCE;
    }

    /** JSON text of the CDM's properties; {"widevine": false} when no Widevine MediaDrm exists. */
    public String describe() throws JSONException {
        JSONObject info = new JSONObject().put("widevine", false);
        MediaDrm drm;
        try {
            if (!AppLog.isDrmSupported()) return info.toString();
            drm = new MediaDrm(C.WIDEVINE_UUID);
        } catch (UnsupportedSchemeException | RuntimeException e) {
            return info.toString();
        }
        try {
            info.put("widevine", true);
            for (String property : new String[]{MediaDrm.PROPERTY_VENDOR, MediaDrm.PROPERTY_VERSION,
                    MediaDrm.PROPERTY_ALGORITHMS, "securityLevel", "systemId"}) {
                info.put(property, drm.getPropertyString(property));
            }
            return info.toString();
        } finally {
            drm.release();
        }
    }
}
