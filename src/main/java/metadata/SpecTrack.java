/*
 * Wraps the controls object of a player config and builds a fresh MetadataConfig over that same
 * object on each getConfig call.
 */
package metadata;

import org.json.JSONObject;

/**
 * The controls part of a player config.
 */
public final class SpecTrack {
    private final JSONObject controls;

    public SpecTrack(JSONObject controls) {
        this.controls = controls;
    }

    /** Null when the player config has no controls. */
    public MetadataConfig getConfig() {
        return controls != null ? new MetadataConfig(controls) : null;
    }
}
