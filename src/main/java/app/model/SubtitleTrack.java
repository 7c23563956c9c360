/*
 * A value holder for one caption track, plus a JSON round trip used to store it with a download.
 * toJson keeps only url, language, label and whether the default bit of the selection flags is
 * set. So fromJson rebuilds a track whose flags are either default or 0, and whose format is
 * always "text/vtt" whatever it was before.
 */
package app.model;

import androidx.media3.common.C;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One caption track: URL or local path of a WebVTT file, language, selection flags
 * (1 = default), label and MIME type.
 */
public final class SubtitleTrack {
    /** Writes a track as its metadata spec entry (url, language, label, default). */
    public static final Serializer SERIALIZER = new Serializer();

    private final String url;
    private final String language;
    /**
     * A bit set of media3 selection flags; only C.SELECTION_FLAG_DEFAULT survives serialisation.
     * For example, DEFAULT|FORCED is written as "default": true and read back as DEFAULT alone.
     */
    private final int selectionFlags;
    private final String label;
    private final String format;

    public SubtitleTrack(String url, String language, int selectionFlags, String label, String format) {
        this.url = url;
        this.language = language;
        this.selectionFlags = selectionFlags;
        this.label = label;
        this.format = format;
    }

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return language;
    }

    public int getSelectionFlags() {
        return selectionFlags;
    }

    public String getLabel() {
        return label;
    }

    public String getFormat() {
        return format;
    }

    public static final class Serializer {
        /**
         * The private constructor leaves SERIALIZER as the only instance.
         */
        private Serializer() {
        }

        public JSONObject toJson(SubtitleTrack track) throws JSONException {
            // org.json drops a key whose value is put as null, so a null url, language or label
            // writes no key at all. The "default" entry is always written as a boolean.
            return new JSONObject()
                    .put("url", track.url)
                    .put("language", track.language)
                    .put("label", track.label)
                    .put("default", (track.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0);
        }

        /** Reads back what toJson wrote; the stored caption files are WebVTT. */
        public SubtitleTrack fromJson(JSONObject json) {
            // The null fallback turns an absent key back into null rather than an empty string.
            // optBoolean gives false for a missing "default", so such an entry gets flags 0.
            return new SubtitleTrack(json.optString("url", null), json.optString("language", null),
                    json.optBoolean("default") ? C.SELECTION_FLAG_DEFAULT : 0, json.optString("label", null), "text/vtt");
        }
    }
}
