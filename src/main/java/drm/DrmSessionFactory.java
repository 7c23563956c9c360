/*
 * Builds a DrmSession from a JSON registration of one playback's parameters. It also keeps a
 * random client id per installation in private shared preferences. create takes the client id as a
 * parameter and does not read the stored one itself.
 */
package drm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.drm.DrmSession;

/**
 * Makes the analytics session of one playback.
 */
public final class DrmSessionFactory {
    private static final String PREFS = "VdoZenPlayerSharedPreference";
    private static final String KEY_CLIENT_ID = "clientId";

    private DrmSessionFactory() {
    }

    /**
     * The session registers itself in the background; this throws only when its registration
     * cannot be written.
     */
    public static DrmSession create(Context context, String playInfo, String playbackInfo, String accessToken,
                                    String clientData, boolean online, String clientId, String playerId)
            throws DrmSession.SessionException {
        try {
            // The access token goes under the key "otp". With org.json, a null string removes its
            // key instead of failing, so the session sees that field as absent.
            JSONObject registration = new JSONObject()
                    .put("playInfo", playInfo)
                    .put("playbackInfo", playbackInfo)
                    .put("otp", accessToken)
                    .put("clientData", clientData)
                    .put("online", online)
                    .put("clientId", clientId)
                    .put("playerId", playerId);
            return new DrmSession(registration.toString());
        } catch (JSONException e) {
            throw new DrmSession.SessionException("bad session parameters", e);
        }
    }

    /** A random id made on first use and kept for the installation. */
    public static synchronized String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but later reads in this process see the id
            // at once from the preferences' memory.
            prefs.edit().putString(KEY_CLIENT_ID, id).apply();
        }
        return id;
    }
}
