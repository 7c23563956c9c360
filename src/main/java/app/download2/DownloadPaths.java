/*
 * Reads the storage folder of a media3 download from its request data, which is parsed as UTF-8
 * JSON.
 */
package app.download2;

import androidx.media3.exoplayer.offline.Download;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a media3 download keeps its files, as recorded in its request data.
 */
public final class DownloadPaths {
    private DownloadPaths() {
    }

    /** The download's "localStorageFolder"; "" when it records none. */
    public static String getLocation(Download download) throws JSONException {
        // Data that is not a JSON object throws JSONException to the caller.
        return new JSONObject(new String(download.request.data, StandardCharsets.UTF_8)).optString("localStorageFolder");
    }
}
