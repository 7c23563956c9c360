/*
 * Reads chapters, menu keys and controls from one player config object. A null config is tolerated
 * everywhere and yields empty lists and a SpecTrack without controls. Lists are rebuilt on every
 * call, not cached.
 */
package model;

import app.media.Chapter;
import metadata.SpecTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player config of a metadata spec: chapters and (through the spec track) the controls.
 */
public final class MediaQueueData {
    private final JSONObject playerConfig;

    public MediaQueueData(JSONObject playerConfig) {
        this.playerConfig = playerConfig;
    }

    /** Empty when the config lists no chapters. */
    public List<Chapter> getChapters() {
        List<Chapter> chapters = new ArrayList<>();
        JSONArray array = playerConfig != null ? playerConfig.optJSONArray("chapters") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries that are not objects are skipped; a missing startTime or title becomes an
            // empty string through optString.
            JSONObject c = array.optJSONObject(i);
            if (c != null) chapters.add(new Chapter(c.optString("startTime"), c.optString("title")));
        }
        return chapters;
    }

    /** The setting keys of the settings menu, in config order; empty when the config has none. */
    public List<String> getMenu() {
        List<String> menu = new ArrayList<>();
        JSONArray array = playerConfig != null ? playerConfig.optJSONArray("menu") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            menu.add(array.optString(i));
        }
        return menu;
    }

    /**
     * Never null; getConfig on the result is null when the config has no controls object.
     */
    public SpecTrack getSpecTrack() {
        return new SpecTrack(playerConfig != null ? playerConfig.optJSONObject("controls") : null);
    }
}
