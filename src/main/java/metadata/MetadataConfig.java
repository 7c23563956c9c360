/*
 * Reads typed player-control settings out of one controls JSON object, which SpecTrack wraps on
 * demand. Every getter looks its key up at call time, so nothing is cached. A missing key and a
 * value of the wrong JSON type both give null, not a default.
 */
package metadata;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player control settings; each getter answers null when the setting is absent.
 */
public final class MetadataConfig {
    private final JSONObject controls;

    MetadataConfig(JSONObject controls) {
        this.controls = controls;
    }

    /**
     * Only a real JSON boolean counts: a string "true" or a number 1 gives null, just like an
     * absent key.
     */
    private Boolean flag(String name) {
        Object value = controls.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public Boolean getShowSeekBar() {
        return flag("showSeekBar");
    }

    public Boolean getShowTime() {
        return flag("showTime");
    }

    public Boolean getShowForward() {
        return flag("showForward");
    }

    public Boolean getShowRewind() {
        return flag("showRewind");
    }

    public Boolean getShowPlayPause() {
        return flag("showPlayPause");
    }

    public Boolean getShowChapters() {
        return flag("showChapters");
    }

    public Boolean getShowCaptions() {
        return flag("showCaptions");
    }

    public Boolean getShowSpeed() {
        return flag("showSpeed");
    }

    /** Forward / rewind step in ms. */
    public Number getSeekInterval() {
        Object value = controls.opt("seekIntervalMs");
        return value instanceof Number ? (Number) value : null;
    }

    /**
     * An absent or non-array value gives null and an empty array gives an empty list; an entry
     * org.json cannot read as a number becomes NaN.
     */
    public ArrayList<Double> getSpeedOptions() {
        JSONArray array = controls.optJSONArray("speedOptions");
        if (array == null) return null;
        ArrayList<Double> speeds = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            speeds.add(array.optDouble(i));
        }
        return speeds;
    }
}
