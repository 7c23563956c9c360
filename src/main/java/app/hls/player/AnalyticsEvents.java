/*
 * Turns playback happenings into named analytics entries on a DrmSession. Every method builds its
 * value and hands it to event, which turns it into a string and calls DrmSession.logEvent. A null
 * session makes every method a no-op, so callers do not need to check. Methods that build JSON
 * arrays return early on a null session, so no work is done for nothing.
 */
package app.hls.player;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.PlaybackStats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.drm.DrmSession;
import app.media.TrackInfo;

/**
 * Named events of one playback, logged to its analytics session. A null session logs nothing.
 */
final class AnalyticsEvents {

    private AnalyticsEvents() {
    }

    /**
     * Every value, whether a JSON object, array or number, is sent as its toString text; a null
     * value is sent as null.
     */
    private static void event(DrmSession session, String name, Object value) {
        if (session != null) {
            session.logEvent(name, value == null ? null : value.toString());
        }
    }

    static void logVideoDecoder(DrmSession session, String decoderName) {
        event(session, "videoDecoder", decoderName);
    }

    static void logAudioDecoder(DrmSession session, String decoderName) {
        event(session, "audioDecoder", decoderName);
    }

    static void logDrmEvent(DrmSession session, String description) {
        event(session, "drm", description);
    }

    static void logSelectedTracks(DrmSession session, TrackInfo[] tracks) throws JSONException {
        if (session == null) {
            return;
        }
        // One JSON object per track, in array order; the array is sent as its JSON text.
        JSONArray list = new JSONArray();
        for (TrackInfo track : tracks) {
            list.put(new JSONObject().put("type", track.type).put("bitrate", track.bitrate)
                    .put("language", track.language).put("codec", track.codec)
                    .put("height", track.height).put("width", track.width));
        }
        event(session, "selectedTracks", list);
    }

    static void logVideoSize(DrmSession session, int width, int height, float pixelRatio) {
        // Example: 1920, 1080, 1.0 gives "1920x1080 1.0".
        event(session, "videoSize", width + "x" + height + " " + pixelRatio);
    }

    /** "loading" until the first ready state, then the state of the player. */
    static String buildPlayerState(boolean ready, int state, boolean playWhenReady) {
        if (!ready) {
            return "loading";
        }
        // Called only once the player has been ready at least once, so buffering here means
        // rebuffering, not the first load.
        switch (state) {
            case Player.STATE_BUFFERING:
                return "buffering";
            case Player.STATE_READY:
                // A ready player is reported as "playing" only when playWhenReady is set,
                // otherwise as "paused".
                return playWhenReady ? "playing" : "paused";
            case Player.STATE_ENDED:
                return "ended";
            // Player.STATE_IDLE and any other state end up here.
            default:
                return "idle";
        }
    }

    static void logVideoStarted(DrmSession session) {
        event(session, "videoStarted", null);
    }

    static void logEvent(DrmSession session, String name) {
        event(session, name, null);
    }

    static void logFatalError(DrmSession session, String tag, JSONObject deviceInfo, PlayerError error)
            throws JSONException {
        // Fatal errors and load errors share one JSON shape and differ only in the event name.
        event(session, "fatalError", errorJson(tag, deviceInfo, error));
    }

    static void logPlaybackError(DrmSession session, String tag, JSONObject deviceInfo, PlayerError error)
            throws JSONException {
        event(session, "loadError", errorJson(tag, deviceInfo, error));
    }

    private static JSONObject errorJson(String tag, JSONObject deviceInfo, PlayerError error) throws JSONException {
        // String.valueOf turns null details into the text "null", so the "details" key is always
        // present.
        return new JSONObject().put("tag", tag).put("code", error.code).put("message", error.message)
                .put("details", String.valueOf(error.details)).put("device", deviceInfo);
    }

    static void logBuffering(DrmSession session, boolean buffering) {
        // One event name for each edge, so the start and end of a stall can be paired up.
        event(session, buffering ? "bufferingStart" : "bufferingEnd", null);
    }

    static void logSeek(DrmSession session, boolean seeking, int positionSec) throws JSONException {
        event(session, "seek", new JSONObject().put("seeking", seeking).put("position", positionSec));
    }

    static void logPlaybackStats(DrmSession session, PlaybackStats stats) throws JSONException {
        event(session, "playbackStats", new JSONObject()
                .put("playTimeMs", stats.getTotalPlayTimeMs())
                .put("rebufferTimeMs", stats.getTotalRebufferTimeMs())
                .put("rebufferCount", stats.totalRebufferCount)
                .put("seekCount", stats.totalSeekCount)
                .put("droppedFrames", stats.totalDroppedFrames)
                .put("fatalErrorCount", stats.fatalErrorCount));
    }

    static void setTags(DrmSession session, String tags) {
        event(session, "tags", tags);
    }

    /** The time in ms the licence server took to answer. */
    static void logInfoReceived(DrmSession session, long responseTimeMs) {
        // Sent as the decimal text of the number of ms.
        event(session, "licenseResponseTime", responseTimeMs);
    }

    /** Seconds left on the offline licence and its playback window; -1 when unknown. */
    static void logLicenseDuration(DrmSession session, long licenseSec, long playbackSec) {
        // Example: 3600 s of licence and an unknown playback window gives "3600/-1".
        event(session, "licenseDuration", licenseSec + "/" + playbackSec);
    }

    static void onMetaFetchTime(DrmSession session, long millis) {
        event(session, "metaFetchTime", millis);
    }

    static void onCdmInfo(DrmSession session, String cdmInfo) {
        event(session, "cdm", cdmInfo);
    }

    static void onProtocol(DrmSession session, String protocol) {
        event(session, "protocol", protocol);
    }

    static void onSpec(DrmSession session, String spec) {
        event(session, "spec", spec);
    }

    /**
     * Formats are copied into a JSON array in the given order.
     */
    static void onMediaInfo(DrmSession session, String playInfo, String title, int durationSec, String[] formats)
            throws JSONException {
        if (session == null) {
            return;
        }
        JSONArray formatList = new JSONArray();
        for (String format : formats) {
            formatList.put(format);
        }
        event(session, "mediaInfo", new JSONObject().put("playInfo", playInfo).put("title", title)
                .put("duration", durationSec).put("formats", formatList));
    }
}
