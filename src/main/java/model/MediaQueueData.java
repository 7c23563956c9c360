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
            JSONObject c = array.optJSONObject(i);
            if (c != null) chapters.add(new Chapter(c.optString("startTime"), c.optString("title")));
        }
        return chapters;
    }

    public SpecTrack getSpecTrack() {
        return new SpecTrack(playerConfig != null ? playerConfig.optJSONObject("controls") : null);
    }
}
