/*
 * Wraps a parsed metadata spec and offers typed getters over its JSON. The text is parsed once in
 * the constructor; each getter then reads the same object, and none of them change it. Optional
 * fields come back as null, "", 0 or empty objects, while the "formats" list and malformed
 * subtitle entries throw JSONException. getContentCatalog and getMediaQueueData read the
 * "playerConfig" part; the rest read top-level keys.
 */
package app.hls;

import androidx.media3.common.C;

import app.model.ContentCatalog;
import app.model.SubtitleTrack;
import app.util.AppLog;
import model.MediaQueueData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed metadata spec of one video: formats, URLs, DRM config, subtitles and player config.
 */
public final class LicenseMetadata {
    private static final String TAG = "LicenseMetadata";
    /**
     * The parsed spec; read-only after construction.
     */
    private final JSONObject json;

    /** Text that is not a JSON object throws JSONException; null throws as well. */
    public LicenseMetadata(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /** Video bitrate cap in kbps, 0 = none. */
    public int getBitrateKbps() throws JSONException {
        return json.optInt("bitrateKbps", 0);
    }

    public String getSnNumber() {
        return json.optString("snNumber", null);
    }

    /** The player config; never null, its parts are null or empty when the spec has none. */
    public MediaQueueData getMediaQueueData(String key) {
        // Built even when "playerConfig" is missing, in which case MediaQueueData gets null.
        return new MediaQueueData(json.optJSONObject("playerConfig"));
    }

    /** Offered formats in server order ("dash", "hlse"); a missing list throws. */
    public String[] getFormats() throws JSONException {
        // getString also turns a non-string entry into its text, so a number in the list is
        // returned as digits.
        JSONArray formats = json.getJSONArray("formats");
        String[] result = new String[formats.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = formats.getString(i);
        }
        return result;
    }

    /** The DRM config object; null for clear content. */
    public Object getDrmConfig() throws JSONException {
        // Both a missing "drm" key and an explicit JSON null give null; a "drm" value that is not
        // an object throws.
        return json.isNull("drm") ? null : json.getJSONObject("drm");
    }

    /** "duration" holds whole seconds as text. */
    public long getDurationMs() {
        // Example: "duration": "125" gives 125000; a missing key gives 0, and non-numeric text
        // throws NumberFormatException.
        return Long.parseLong(json.optString("duration", "0")) * 1000L;
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    /** Appends the spec's WebVTT subtitle tracks in spec order. */
    public void addSubtitles(List<SubtitleTrack> tracks) throws JSONException {
        JSONArray subtitles = json.optJSONArray("subtitles");
        // A missing or non-array "subtitles" adds nothing.
        for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
            JSONObject s = subtitles.getJSONObject(i);
            // An entry without "url" throws, and any entries appended before it stay in the list;
            // "default": true sets the default selection flag.
            tracks.add(new SubtitleTrack(s.getString("url"), s.optString("language", null),
                    s.optBoolean("default") ? C.SELECTION_FLAG_DEFAULT : 0, s.optString("label", null), "text/vtt"));
        }
    }

    /** As addSubtitles; an unreadable entry ends the list. */
    public void collectCaptions(List<SubtitleTrack> tracks) {
        try {
            // Entries added before a bad one are kept; the bad one and everything after it are
            // skipped.
            addSubtitles(tracks);
        } catch (JSONException e) {
            AppLog.warn(TAG, "subtitles: " + e.getMessage());
        }
    }

    public String getUrl(String format) {
        JSONObject urls = json.optJSONObject("urls");
        // null both when the spec has no "urls" object and when that object has no entry for the
        // format.
        return urls != null ? urls.optString(format, null) : null;
    }

    /** Never null: "" when the spec has no licence URL. */
    public String getLicenseUrl() {
        return json.optString("licenseUrl");
    }

    /** The player features and player config of the spec; empty when it has none. */
    public ContentCatalog getContentCatalog(String mediaId, String location) {
        JSONObject config = json.optJSONObject("playerConfig");
        JSONObject features = config != null ? config.optJSONObject("features") : null;
        if (features == null) {
            // Without a "features" object, resume is left unknown (null) and both remember flags
            // are false.
            return new ContentCatalog(null, false, false, getMediaQueueData(mediaId));
        }
        // Only a real JSON boolean counts; any other value leaves resume unknown (null) rather
        // than false.
        Object resume = features.opt("resumeEnabled");
        return new ContentCatalog(resume instanceof Boolean ? (Boolean) resume : null,
                features.optBoolean("rememberCaptionLanguage"), features.optBoolean("rememberBitrate"),
                getMediaQueueData(mediaId));
    }

    public String getPrimaryKey() {
        return json.optString("id", null);
    }

    public String getSecondaryKey() {
        return json.optString("keyId", null);
    }

    public String getStatusText() {
        return json.optString("statusText");
    }
}
